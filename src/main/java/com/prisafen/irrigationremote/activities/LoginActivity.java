/*
 * Login screen that either restores a saved session or signs in with the typed username and
 * password, then opens the site hierarchy. Both paths hand the list of sites to onAccountsLoaded.
 * It builds a chain of intents down to the deepest level that has a default choice and starts them
 * in order to form the back stack. updateLoginState runs on every resume, so when a session can be
 * restored the form is skipped and accounts are fetched again.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.prisafen.irrigationremote.AppDelegate;
import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.model.Site;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends Activity {
	EditText usernameField, passwordField;
	LinearLayout entryInfo;
	ProgressBar loadingIndicator;

	/**
	 * Intents start in list order, so each later one lands above the earlier ones and Back walks
	 * up the hierarchy. A level is left out when it has exactly one entry and a default was found.
	 * NO_ANIMATION is set on each screen that has another pushed above it. Example: one site whose
	 * default location has two controllers, with a default controller holding a single device,
	 * gives Locations, Gateways, Tab, leaving out Accounts and Devices.
	 */
	private void onAccountsLoaded(List<Site> accounts, boolean sessionLogin) {
		List<Intent> navPath = new ArrayList<>();
		
		//Update the image cache for the current user
		ImageCache.getInstance().filterByUserName(AppPrefs.getUserName());
		
		//Automatically select / deep-link to a site if there is only one available
		Site site = Site.findDefault(accounts);
		
		//Accounts Activity
		Intent acctIntent = new Intent(this, AccountsActivity.class);
		if (site == null || accounts.size() != 1) {
			navPath.add(acctIntent);
		}
		
		if (site != null) {
			acctIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			
			//Locations Activity
			Intent locsIntent = new Intent(this, LocationsActivity.class);
			locsIntent.putExtra("AccountID", site.id);
			locsIntent.putExtra("LoadLocations", false);
			Location loc = site.getDefaultLocation();
			// Once a default site exists, the Locations screen is always pushed, even when the
			// site has one location.
			navPath.add(locsIntent);
			
			if (loc != null) {
				locsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				//Gateways Activity
				Intent gatewaysIntent = new Intent(this, GatewaysActivity.class);
				gatewaysIntent.putExtra("AccountID", site.id);
				gatewaysIntent.putExtra("LocationID", loc.id);
				gatewaysIntent.putExtra("LoadGateways", false);
				Controller ctr = loc.getDefaultController();
				if (ctr == null || loc.controllers.size() != 1) {
					navPath.add(gatewaysIntent);
				}
				
				if (ctr != null) {
					gatewaysIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

					//Devices Activity
					Intent devicesIntent = new Intent(this, DevicesActivity.class);
					devicesIntent.putExtra("AccountID", site.id);
					devicesIntent.putExtra("LocationID", loc.id);
					devicesIntent.putExtra("GatewayID", ctr.id);
					devicesIntent.putExtra("LoadDevice", false);
					Device dev = ctr.getDefaultDevice();
					if (dev == null || ctr.devices.size() != 1) {
						navPath.add(devicesIntent);
					}
					
					if (dev != null) {
						devicesIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

						//Tab Activity
						Intent tabIntent = new Intent(this, TabActivity.class);
						tabIntent.putExtra("AccountID", site.id);
						tabIntent.putExtra("LocationID", loc.id);
						tabIntent.putExtra("GatewayID", ctr.id);
						tabIntent.putExtra("DeviceID", dev.id);
						navPath.add(tabIntent);
					}
				} else {
					locsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				}
			}
		}

		for (Intent i : navPath) {
			startActivity(i);
		}

		//Clear password field
		passwordField.setText("");
	}
	
	/**
	 * Input made only of whitespace counts as blank.
	 */
	private boolean isBlank(EditText text) {
		return text.getText().toString().trim().length() <= 0;
	}
	
	/**
	 * A restored session hides the form and leaves the loading indicator as it is until
	 * fetchAccounts ends. Otherwise the form shows and the indicator is hidden.
	 */
	private void updateLoginState() {
		//Check if session is still good
		if (WebServiceHelper.getInstance().restoreSession()) {
			//Hide login fields
			entryInfo.setVisibility(View.INVISIBLE);

			this.fetchAccounts();
		} else {
			//Show login fields
			entryInfo.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
		}
	}
	
	private void fetchAccounts() {
		WebServiceHelper.getInstance().fetchAccounts(new WebServiceHelper.AccountsListener() {
			@Override
			public void onAccounts(List<Site> accounts) {
				onAccountsLoaded(accounts, true);
			}

			@Override
			public void onFailure(boolean unauthorized, boolean timeout) {
				//Show login fields
				LoginActivity.this.entryInfo.setVisibility(View.VISIBLE);
				LoginActivity.this.loadingIndicator.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Public with a View parameter, the form an onClick handler declared in a layout needs; passes
	 * ShowLogout as false.
	 */
	public void aboutAction(View view) {
		//Navigate directly to about screen
		Intent aboutIntent = new Intent(this, AboutActivity.class);
		aboutIntent.putExtra("ShowLogout", false);
    	startActivity(aboutIntent);
	}

	/**
	 * Checks the username before the password and reports only the first blank field; both values
	 * are trimmed before they are sent.
	 */
	public void loginAction(View view) {
		if (isBlank(usernameField)) {
			AppDelegate.showErrorDialog(R.string.login_missing_info, R.string.login_no_username, this);
		} else
		if (isBlank(passwordField)) {
			AppDelegate.showErrorDialog(R.string.login_missing_info, R.string.login_no_password, this);
		} else {
			final ProgressDialog spinnerDlg = ProgressDialog.show(this, null, getString(R.string.login_logging_in));
			final String username = usernameField.getText().toString().trim();
			WebServiceHelper.getInstance().login(username, passwordField.getText().toString().trim(), new WebServiceHelper.AccountsListener() {
				@Override
				public void onAccounts(List<Site> accounts) {
					spinnerDlg.dismiss();
					// The username is saved only on success, and before onAccountsLoaded, which
					// reads it back from AppPrefs to filter the image cache.
					AppPrefs.setUserName(username);
					onAccountsLoaded(accounts, false);
				}

				@Override
				public void onFailure(boolean unauthorized, boolean timeout) {
					spinnerDlg.dismiss();
					// unauthorized wins over timeout when both flags are set.
					if (unauthorized) {
						AppDelegate.showErrorDialog(R.string.login_unauthorized_title, R.string.login_unauthorized_message, LoginActivity.this);
					} else if (timeout) {
						AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, LoginActivity.this);
					} else {
						AppDelegate.showErrorDialog(R.string.login_error_title, R.string.login_error_message, LoginActivity.this);
					}
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((AppDelegate)getApplication()).handleReturnFromBackground();
		
		setContentView(R.layout.activity_login);

		usernameField = findViewById(R.id.login_username);
		passwordField = findViewById(R.id.login_password);
		entryInfo = findViewById(R.id.login_entry_info);
		loadingIndicator = findViewById(R.id.login_loading_indicator);

		//Populate the previous username for convenience
		String oldUser = AppPrefs.getUserName();
		// With no stored username the field stays empty and no images are touched.
		if (oldUser != null) {
			usernameField.setText(oldUser);

			//Touch any previous user's images
			ImageCache.getInstance().touchImages(oldUser);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateLoginState();
	}
}
