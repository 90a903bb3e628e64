/*
 * Settings screen for one device, shown without editing. It finds the device in HierarchyCache
 * from four IDs in the intent and shows its communication PIN and its station count, or returns to
 * login when no device is found.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.storage.HierarchyCache;

public class SettingsActivity extends Activity {

	private Device device;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		
		int acctId = getIntent().getExtras().getInt("AccountID");
		int locId = getIntent().getExtras().getInt("LocationID");
		int gatewayId = getIntent().getExtras().getInt("GatewayID");
		int devId = getIntent().getExtras().getInt("DeviceID");
		// All four extras are needed; a missing one reads as 0 from getInt.
		device = HierarchyCache.getInstance().findDevice(acctId, locId, gatewayId, devId);

		if (device != null) {
			TextView commPinView = findViewById(R.id.settings_remote_pin);
			TextView maxStationsView = findViewById(R.id.settings_max_stations);
			String pin = device.communicationPin;
			// A null or empty PIN is shown as 0000 instead of a blank field.
			if (pin == null || pin.isEmpty()) {
				commPinView.setText("0000");
			} else {
				commPinView.setText(device.communicationPin);
			}
			if (device.stations != null) {
				// The count is the size of the stations list, so a list of 8 shows "8" and a null
				// list shows "0".
				maxStationsView.setText(""+device.stations.size());
			} else {
				maxStationsView.setText("0");
			}
		} else {
			//Navigate back to login
			Intent i = new Intent(this, LoginActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses the LoginActivity already in the task and removes
			// the screens above it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.menu_info, menu);
    	
    	MenuItem menuItem = menu.findItem(R.id.menu_info);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case R.id.menu_info:
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			return true;
		case android.R.id.home:
			//Return to the previous screen
			finish();
			return true;
		}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing to the base class; the values are set only once, in onCreate.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    }
}
