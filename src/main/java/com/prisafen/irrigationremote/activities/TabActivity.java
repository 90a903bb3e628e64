/*
 * Device screen: three tabs over one container (stations, programs and the test cycle), each an
 * androidx fragment that reads the device from this activity. Like StationDetailActivity, each
 * resume loads stations and programs, wakes the gateway and polls device data, and a Timer armed
 * for the device's next interval polls again while the screen is visible. After every poll the
 * local broadcast StationsUpdatedNotification tells the fragments to redraw. onPause cancels the
 * timer and unregisters the image receiver that onResume registers.
 */
package com.prisafen.irrigationremote.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.AppDelegate;
import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.fragments.ProgramsFragment;
import com.prisafen.irrigationremote.fragments.StationsFragment;
import com.prisafen.irrigationremote.fragments.TestStationsFragment;
import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.HierarchyCache;

import java.util.Timer;
import java.util.TimerTask;

public class TabActivity extends FragmentActivity {

    public Device device;
    /**
     * Picker values kept by the fragments across pauses; null until first saved.
     */
    public Integer stationMinutes;
    public Integer testMinutes;

    private Controller gateway;
    private Timer timer;
    private int accountId, locationId, gatewayId;

    private Button[] tabButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);

        accountId = getIntent().getExtras().getInt("AccountID");
        locationId = getIntent().getExtras().getInt("LocationID");
        gatewayId = getIntent().getExtras().getInt("GatewayID");
        int deviceId = getIntent().getExtras().getInt("DeviceID");
        device = HierarchyCache.getInstance().findDevice(accountId, locationId, gatewayId, deviceId);
        gateway = HierarchyCache.getInstance().findController(accountId, locationId, gatewayId);

        if (device != null) {
            // DevicesActivity's onResume clears it again when the user goes back.
            AppPrefs.setDevice(device);

            tabButtons = new Button[] {
                    findViewById(R.id.tab_stations_button),
                    findViewById(R.id.tab_programs_button),
                    findViewById(R.id.tab_test_button)};
            // The service's own labels name the first two tabs when it gave them.
            tabButtons[0].setText(device.stationLabelText != null ? device.stationLabelText : getString(R.string.tab_stations));
            tabButtons[1].setText(device.programLabelText != null ? device.programLabelText : getString(R.string.tab_programs));
            for (int t = 0; t < tabButtons.length; t++) {
                final int tab = t;
                tabButtons[t].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showTab(tab);
                    }
                });
            }
            showTab(0);
        } else {
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    /**
     * Replaces the container's fragment; the chosen tab's button is disabled while it shows.
     */
    private void showTab(int tab) {
        Fragment fragment = tab == 0 ? new StationsFragment() : tab == 1 ? new ProgramsFragment() : new TestStationsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.tab_container, fragment).commit();
        for (int t = 0; t < tabButtons.length; t++) {
            tabButtons[t].setEnabled(t != tab);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        getMenuInflater().inflate(R.menu.menu_info, menu);
        menu.findItem(R.id.menu_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_info:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            case R.id.menu_settings:
                startActivity(deviceIntent(SettingsActivity.class));
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent deviceIntent(Class<?> activity) {
        Intent i = new Intent(this, activity);
        i.putExtra("AccountID", accountId);
        i.putExtra("LocationID", locationId);
        i.putExtra("GatewayID", gatewayId);
        i.putExtra("DeviceID", device.id);
        return i;
    }

    public Station getStation(int stationNumber) {
        return Station.findStation(device.stations, stationNumber);
    }

    public int getStationImageResource(Station station) {
        return R.drawable.station_placeholder;
    }

    public void showStationDetails(int stationNumber) {
        Station station = getStation(stationNumber);
        Intent i = deviceIntent(StationDetailActivity.class);
        i.putExtra("StationsID", station.stationId);
        i.putExtra("ImageID", getStationImageResource(station));
        startActivity(i);
    }

    /**
     * unauthorized takes precedence over timeout, and both use global messages; otherwise the
     * caller's title and message resource IDs are shown.
     */
    public void showRequestError(boolean unauthorized, boolean timeout, int titleId, int messageId) {
        if (unauthorized) {
            AppDelegate.showErrorDialog(R.string.global_unauthorized_title, R.string.global_unauthorized_message, this);
        } else if (timeout) {
            AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, this);
        } else {
            AppDelegate.showErrorDialog(titleId, messageId, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (device == null) {
            return;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(imageDownloadReceiver, new IntentFilter("ImageDownloadedNotification"));

        // On failure the gateway is still woken, but silently, so only the stations error shows.
        WebServiceHelper.getInstance().loadStationsAndPrograms(device, new WebServiceHelper.CompletionListener() {
            @Override
            public void onDone() {
                refreshGateway(false);
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout) {
                refreshGateway(true);
                showRequestError(unauthorized, timeout, R.string.stations_error_title, R.string.stations_error_message);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (device == null) {
            return;
        }
        stopRefreshTimer();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(imageDownloadReceiver);
    }

    /**
     * Wakes the gateway, then polls device data; a failed wake polls silently.
     */
    private void refreshGateway(final boolean silent) {
        WebServiceHelper.getInstance().wakeGateway(gateway, new WebServiceHelper.CompletionListener() {
            @Override
            public void onDone() {
                scheduleStatusCheck(silent, null, Station.StationState.Unknown, Station.RunMode.Normal, null);
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout) {
                scheduleStatusCheck(true, null, Station.StationState.Unknown, Station.RunMode.Normal, null);
                if (!silent) {
                    showRequestError(unauthorized, timeout, R.string.gateway_error_title, R.string.gateway_error_message);
                }
            }
        });
    }

    /**
     * Polls device data. With a station and a deadline it polls again each second until the
     * station (for Off, every station) matches the state or the deadline passes; then it tells
     * the fragments and re-arms the refresh timer. An error ends polling, with no dialog when
     * silent.
     */
    public void scheduleStatusCheck(final boolean silent, final ShiftedDate deadline, final Station.StationState state, final Station.RunMode runMode, final Station station) {
        WebServiceHelper.getInstance().refreshDeviceData(device, new WebServiceHelper.CompletionListener() {
            @Override
            public void onDone() {
                if (StationUpdateCallback.isReady(device, station, deadline, state, runMode)) {
                    startRefreshTimer();
                } else {
                    DelayedRunner.runDelayed(1000, new DelayedRunner.Task() {
                        @Override
                        public void execute() {
                            scheduleStatusCheck(silent, deadline, state, runMode, station);
                        }
                    });
                }
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout) {
                if (!silent) {
                    showRequestError(unauthorized, timeout, R.string.status_error_title, R.string.status_error_message);
                }
            }
        });
    }

    public void stopRefreshTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Updates the stations' states, tells the fragments, and arms a one-shot timer for the
     * device's next interval. When it fires, the due station is re-checked, or with none the
     * gateway is woken silently.
     */
    public void startRefreshTimer() {
        if (device.stations != null) {
            for (Station station : device.stations) {
                station.updateState();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("StationsUpdatedNotification"));

        final Device.Interval interval = device.getNextInterval();
        stopRefreshTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (interval.station != null) {
                            scheduleStatusCheck(false, new ShiftedDate().plusSeconds(8), interval.station.getState(), Station.RunMode.Normal, interval.station);
                        } else {
                            refreshGateway(true);
                        }
                    }
                });
            }
        }, interval.durationMillis);
    }

    private BroadcastReceiver imageDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startRefreshTimer();
        }
    };
}
