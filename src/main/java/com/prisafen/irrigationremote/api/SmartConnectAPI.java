/*
 * Declares the REST endpoints that Retrofit implements for ApiManager. Every call is asynchronous:
 * each method returns void and delivers its result to the callback passed last. Reads use
 * TimestampedJsonCallback. Commands that change controller state use PUT with a String body and
 * TimestampedCallback. setImage posts raw PNG bytes and expects a Number. Paths are appended to
 * the "api/" endpoint URL. {id} and {num} are filled from the @Path arguments, and @Query values
 * are added after any query string already in the path.
 */
package com.prisafen.irrigationremote.api;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedByteArray;

public interface SmartConnectAPI {

	/**
	 * Requests the Users resource with its detailed form.
	 */
	@GET("/Users?detailed=True")
	void getAccounts(TimestampedJsonCallback callback);

	@GET("/Accounts/{id}?detailed=True")
	void getLocations(@Path("id") int id, TimestampedJsonCallback callback);

	@GET("/gateways/{id}?detailed=True")
	void getDevices(@Path("id") int id, TimestampedJsonCallback callback);

	@GET("/Locations/{id}?detailed=True")
	void getGateways(@Path("id") int id, TimestampedJsonCallback callback);

	@GET("/irrigation/controllers/{id}/config")
	void getStationsAndPrograms(@Path("id") int id, TimestampedJsonCallback callback);

	@PUT("/irrigation/controllers/{id}/stations/stop")
	void stopAllStations(@Body String body, @Path("id") int id, TimestampedCallback callback);

	/**
	 * With duration 2 and maxStations 4, the request goes to
	 * ".../stations/test?duration=2&maxStations=4".
	 */
	@PUT("/irrigation/controllers/{id}/stations/test")
	void testStations(@Body String body, @Path("id") int id, @Query("duration") int duration, @Query("maxStations") int maxStations, TimestampedCallback callback);

	@GET("/irrigation/controllers/{id}/thumbnails?metaOnly=True")
	void getImagesMeta(@Path("id") int id, TimestampedJsonCallback callback);

	/**
	 * The images string fills one path segment, so several identifiers must already be joined into
	 * it by the caller.
	 */
	@GET("/irrigation/controllers/thumbnails/{images}")
	void getImages(@Path("images") String images, TimestampedJsonCallback callback);

	@GET("/irrigation/controllers/types")
	void getIrrigationTypes(TimestampedJsonCallback callback);

	@GET("/scenes/status/byLocation/{id}")
	void getOffset(@Path("id") int id, TimestampedJsonCallback callback);

	@GET("/irrigation/controllers/{id}")
	void getDeviceInfo(@Path("id") int id, TimestampedJsonCallback callback);

	@PUT("/irrigation/controllers/{id}/programs/{num}/start")
	void startProgram(@Body String body, @Path("id") int id, @Path("num") int num, TimestampedCallback callback);
	@PUT("/irrigation/controllers/{id}/stations/{num}/start")
	void startStation(@Body String body, @Path("id") int id, @Path("num") int num, @Query("duration") int duration, TimestampedCallback callback);
	@POST("/irrigation/controllers/{id}/stations/{num}/image?type=png")
	void setImage(@Body TypedByteArray body, @Path("id") int id, @Path("num") int num, Callback<Number> callback);
	@GET("/notifications/byAccount/{id}")
	void checkNotifications(@Path("id") int id, @QueryMap Map<String,String> queryMap, TimestampedJsonCallback callback);

	@PUT("/gateway/commands/awake/{id}")
	void wakeGateway(@Body String body, @Path("id") int id, TimestampedCallback callback);
}
