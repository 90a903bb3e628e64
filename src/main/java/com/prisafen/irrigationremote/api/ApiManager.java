/*
 * Builds the Retrofit client for the SmartConnect endpoints and keeps it in a lazily created
 * singleton, pointed at the server for the stored environment preference. getApi creates the
 * instance on first use and then calls updateServerIfChanged. That method compares the current
 * environment's URL with the last stored base URL; when they differ, it clears the user name,
 * stores the new URL, logs out through WebServiceHelper and rebuilds the instance. The auth token
 * lives on the instance and the interceptor reads it for every request, so a rebuild drops it
 * until setAuthToken runs again.
 */
package com.prisafen.irrigationremote.api;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import com.prisafen.irrigationremote.storage.AppPrefs;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

public class ApiManager {

	public enum ServerType {
		Production,
		Beta,
		Dev;

		/**
		 * Maps the stored codes 0, 1 and 2 to environments; any other code gives null.
		 */
		public static ServerType fromCode(int code) {
			switch (code) {
			case 0:	return Production;
			case 1: return Beta;
			case 2:	return Dev;
			default: return null;
			}
		}
	}

	private static ApiManager instance;

	private SmartConnectAPI api;

	/**
	 * The interceptor reads this at request time, not build time, so a token set after the client
	 * exists applies to every later call.
	 */
	private String authToken;

	private ApiManager() {
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				if (authToken != null) {
					request.addHeader("Authorization", "Basic ?" + authToken);
				}
			}
		};

		// Both clients are restricted to HTTP/1.1; this one gives up after 45 seconds on connect
		// or read, the other after 300.
		OkHttpClient okHttpShortTimeout = new OkHttpClient();
		okHttpShortTimeout.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
		okHttpShortTimeout.setReadTimeout(45, TimeUnit.SECONDS);
		okHttpShortTimeout.setConnectTimeout(45, TimeUnit.SECONDS);

		OkHttpClient okHttpLongTimeout = new OkHttpClient();
		okHttpLongTimeout.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
		okHttpLongTimeout.setReadTimeout(300, TimeUnit.SECONDS);
		okHttpLongTimeout.setConnectTimeout(300, TimeUnit.SECONDS);

		// The endpoint is fixed when the adapter is built, which is why a server change needs a
		// new ApiManager.
		RestAdapter restAdapter = new RestAdapter.Builder()
		.setEndpoint(getApiUrl())
		.setClient(new OkClient(okHttpShortTimeout))
		.setRequestInterceptor(requestInterceptor)
		.build();
		api = restAdapter.create(SmartConnectAPI.class);

		RestAdapter.Builder builder = new RestAdapter.Builder()
		.setEndpoint(getApiUrl())
		.setClient(new OkClient(okHttpLongTimeout))
		.setRequestInterceptor(requestInterceptor);

		RestAdapter longTimeoutRestAdapter = builder.build();
		SmartConnectAPI longTimeoutApi = longTimeoutRestAdapter.create(SmartConnectAPI.class);
	}

	public static SmartConnectAPI getApi() {
		if (instance == null) {
			instance = new ApiManager();
			// If the environment URL changed, this replaces instance, and the api returned below
			// comes from the replacement.
			updateServerIfChanged();
		}
		return instance.api;
	}

	public static String getApiUrl() {
		return getServerUrl() + "api/";
	}

	public static String getServerUrl() {
		String serverUrl;
		switch (AppPrefs.getApiEnvironment()) {

		case Dev:
			// A JVM system property can override the Dev URL; without it the default shown is
			// used.
			serverUrl = System.getProperty("irrigation.dev.url", "http://dev.sprinkler-service.example/");
			break;
		case Beta:
			serverUrl = "https://beta.sprinkler-service.example/";
			break;
		case Production:
		default:
			serverUrl = "https://sprinkler-service.example/";
			break;
		}
		return serverUrl;
	}

	public static boolean updateServerIfChanged() {
		boolean updated = false;
		String serverUrl = getServerUrl();

		String baseUrl = AppPrefs.getBaseUrl();
		// On first run no base URL is stored yet, so the current URL is saved and counts as
		// unchanged, and nothing is reset.
		if (baseUrl == null) {
			AppPrefs.setBaseUrl(serverUrl);
			baseUrl = serverUrl;
		}

		// Returns true only when the server changed and the instance was rebuilt.
		if (!serverUrl.equals(baseUrl)) {
			AppPrefs.setUserName(null);
			AppPrefs.setBaseUrl(serverUrl);

			WebServiceHelper.getInstance().logout();
			instance = new ApiManager();
			updated = true;
		}

		return updated;
	}

	public static void setAuthToken(String authToken) {
		// Makes sure the instance exists, and the server check has run, before the token is
		// written to it.
		getApi();
		instance.authToken = authToken;
	}

}
