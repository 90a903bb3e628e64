/*
 * Fourth level of the browser: it shows the devices of one controller and opens TabActivity for a
 * tapped device. onCreate finds the controller in HierarchyCache from the AccountID, LocationID
 * and GatewayID extras and records it in AppPrefs. When LoadDevice is set, it starts a network
 * reload straight away. If the controller is not in the cache, it sends the user to login. Tapping
 * a row first loads that device's details through WebServiceHelper behind a progress dialog, then
 * opens the device whatever the outcome.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.sections.SectionedAdapter;
import app.ui.sections.ViewHolder;

import com.prisafen.irrigationremote.AppDelegate;
import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.HierarchyCache;

public class DevicesActivity extends Activity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refreshLayout;
    ListView listView;
    /**
     * Found in onCreate. It is null when the cache lookup failed; the list views are then never
     * wired, and refreshDevices gives the adapter null items.
     */
    Controller gateway;

    private static class DeviceViewHolder implements ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
    }

    private SectionedAdapter<DeviceViewHolder> deviceAdapter = new SectionedAdapter<DeviceViewHolder>() {
        @Override
        public View inflateView(int position, int section, View parent) {
            return getLayoutInflater().inflate(R.layout.cell_standard, null);
        }

        @Override
        public void bindView(int position, int section, int item, DeviceViewHolder holder, View convertView) {
            Device device = (Device) getItem(position);
            holder.titleView.setText(device.name);
            holder.subtitleView.setText(device.description);
        }

        @Override
        public DeviceViewHolder createViewHolder(int position, int section, View convertView) {
            DeviceViewHolder holder = new DeviceViewHolder();
            holder.titleView = convertView.findViewById(R.id.standard_cell_title);
            holder.subtitleView = convertView.findViewById(R.id.standard_cell_subtitle);
            return holder;
        }
    };

    /**
     * All four ids come from the device itself, not from this screen's extras.
     */
    private void openDevice(Device device) {
        Intent i = new Intent(this, TabActivity.class);
        i.putExtra("AccountID", device.siteId);
        i.putExtra("LocationID", device.locationId);
        i.putExtra("GatewayID", device.controllerId);
        i.putExtra("DeviceID", device.id);
        startActivity(i);
    }

    /**
     * Called on every resume and after a successful reload. A null gateway gives the adapter null
     * items instead of failing.
     */
    private void refreshDevices() {
        if (gateway != null) {
            deviceAdapter.setItems(gateway.devices);
        } else {
            deviceAdapter.setItems(null);
        }
    }

    @Override
    public void onRefresh() {
        // loadDevices fills gateway.devices. onDone then redraws from that list; no result is
        // passed back.
        WebServiceHelper.getInstance().loadDevices(gateway, new WebServiceHelper.CompletionListener() {
            @Override
            public void onDone() {
                refreshDevices();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout) {
                // The spinner stops first. Errors are checked in order: unauthorized, then
                // timeout, then the devices-specific message.
                refreshLayout.setRefreshing(false);
                if (unauthorized) {
                    AppDelegate.showErrorDialog(R.string.global_unauthorized_title, R.string.global_unauthorized_message, DevicesActivity.this);
                } else if (timeout) {
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, DevicesActivity.this);
                } else {
                    AppDelegate.showErrorDialog(R.string.devices_error_title, R.string.devices_error_message, DevicesActivity.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard_list);

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Expects the launching intent to carry extras. getInt returns 0 and getBoolean returns
        // false for any missing key.
        boolean doLoad = getIntent().getExtras().getBoolean("LoadDevice");
        int accountID = getIntent().getExtras().getInt("AccountID");
        int locationID = getIntent().getExtras().getInt("LocationID");
        int gatewayID = getIntent().getExtras().getInt("GatewayID");
        // Looks the controller up by the three ids. A null result means the cache no longer holds
        // it.
        gateway = HierarchyCache.getInstance().findController(accountID, locationID, gatewayID);

        if (gateway != null) {
            // Recorded as the current gateway. GatewaysActivity's onResume clears it again when
            // the user goes back.
            AppPrefs.setGateway(gateway);

            refreshLayout = findViewById(R.id.standard_list_refreshControl);
            refreshLayout.setOnRefreshListener(this);
            listView = findViewById(R.id.standard_list_listview);
            listView.setAdapter(deviceAdapter);
            listView.setOnItemClickListener(this);

            if (doLoad) {
                // Converts 24 dp to pixels for this screen's density, e.g. 48 px at density 2.0.
                // It is used as the spinner's end offset, so the spinner is visible without a
                // pull.
                int distToTrigger = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        24, getResources().getDisplayMetrics());

                refreshLayout.setProgressViewOffset(
                        false,
                        0,
                        distToTrigger
                );

                // Setting the spinner in code does not call the refresh listener, so onRefresh is
                // invoked directly to start the load.
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        } else {
            // Without the controller there is nothing to show. The user is sent back to login, and
            // the activities above it are cleared.
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        menu.findItem(R.id.menu_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Device device = (Device) deviceAdapter.getItem(position);
        // The dialog blocks the screen while details load and is dismissed only from the callback.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.locations_loading));
        WebServiceHelper.getInstance().loadDeviceInfo(device, new WebServiceHelper.CompletionListener() {
            @Override
            public void onDone() {
                openDevice(device);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout) {
                // The failure is not reported. The device opens with whatever data it already has.
                openDevice(device);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_info:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stored device whenever this list is shown again, e.g. on returning from
        // TabActivity.
        AppPrefs.setDevice(null);
        refreshDevices();
    }
}
