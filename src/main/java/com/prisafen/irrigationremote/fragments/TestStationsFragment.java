/*
 * Test screen that runs every station in turn for the picker's minutes, or stops all stations.
 * sendTestCommand sends the request through WebServiceHelper with a TestUpdateCallback. The
 * callback fills in each station's test window and calls refreshTestView. refreshTestView runs on
 * resume and on each "StationsUpdatedNotification" broadcast. It shows the on panel for a station
 * in Test mode and Timer state, and otherwise the off panel. The picker value is kept in
 * TabActivity.testMinutes across pauses.
 */
package com.prisafen.irrigationremote.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.activities.TabActivity;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Station.RunMode;
import com.prisafen.irrigationremote.model.Station.StationState;
import com.prisafen.irrigationremote.storage.ImageCache;
import com.prisafen.irrigationremote.view.CustomTimePicker;

public class TestStationsFragment extends Fragment {

    /**
     * Device taken from TabActivity in onCreateView and shared with TestUpdateCallback.
     */
    Device model;
    TextView testTitle;
    TextView testSubtitle;
    TextView timerTitle;
    TextView timerSubtitle;

    TextView allZoneLabel;
    CustomTimePicker timePicker;

    View onView;
    View offView;

    Button startButton;
    Button stopButton1;
    Button stopButton2;

    ImageView testImage;

    /**
     * Active only between onResume and onPause.
     */
    private BroadcastReceiver stationsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTestView();
        }
    };

    /**
     * Stops the refresh timer and shows a modal dialog that TestUpdateCallback dismisses. A start
     * sends the station count, so every station is included.
     */
    private void sendTestCommand(StationState state, Integer minutes) {

        this.getTabActivity().stopRefreshTimer();
        ProgressDialog dialog = ProgressDialog.show(getActivity(), null, this.getString(R.string.status_updating));

        TestUpdateCallback callback = new TestUpdateCallback(this, state, minutes, dialog);

        if (state == StationState.Off) {
            WebServiceHelper.getInstance().stopAllStations(model, callback);
        } else {
            WebServiceHelper.getInstance().testStations(model.stations.size(), model, minutes, callback);
        }
    }

    /**
     * Updates station states first, so the Test and Timer checks below use current values.
     */
    final void refreshTestView() {

        if (this.model.stations != null) {
            for (Station station : model.stations) {
                station.updateState();
            }
        }

        // An offline device disables all three buttons and the label shows the offline text.
        startButton.setEnabled(this.model.enabled);
        stopButton1.setEnabled(this.model.enabled);
        stopButton2.setEnabled(this.model.enabled);

        if (this.model.enabled) {
            allZoneLabel.setText(R.string.test_for_all);
        } else {
            allZoneLabel.setText(R.string.global_offline);
        }

        // The off panel is the default; a matching station switches to the on panel.
        onView.setVisibility(View.INVISIBLE);
        offView.setVisibility(View.VISIBLE);

        if (model.stations != null) {

            // The loop does not stop at a match, so if several stations match, the last one in the
            // list fills the panel.
            for (Station station : model.stations) {

                if (station.mode == RunMode.Test && station.state == StationState.Timer) {

                    onView.setVisibility(View.VISIBLE);
                    offView.setVisibility(View.INVISIBLE);

                    // Uses the cached bitmap when there is one, else TabActivity's resource for
                    // the station.
                    Bitmap image = ImageCache.getInstance().loadBitmap(station);
                    if (image != null)
                        testImage.setImageBitmap(image);
                    else
                        testImage.setImageResource(getTabActivity().getStationImageResource(station));

                    testTitle.setText(station.stationNumber + "");
                    testSubtitle.setText(station.label);

                    // Shows the remaining time as a value and a unit.
                    Station.RemainingTime remaining = station.getRemainingTime();
                    timerTitle.setText(remaining.value);
                    timerSubtitle.setText(remaining.unit);
                }
            }
        }
    }

    private void setupButtonListeners() {

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start is ignored with no stations, so testStations never gets a count of zero.
                if (model.stations != null && model.stations.size() > 0) {
                    sendTestCommand(StationState.Timer, timePicker.getNumMinutes());
                }
            }
        });
        stopButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both stop buttons send the same Off command for the whole device.
                sendTestCommand(StationState.Off, 0);
            }
        });
        stopButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTestCommand(StationState.Off, 0);
            }
        });
    }

    final TabActivity getTabActivity() {
        return (TabActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {

        // Inflated without a parent, as in StationsFragment.
        View root = layoutinflater.inflate(R.layout.fragment_tests, null);

        model = getTabActivity().device;

        testTitle = root.findViewById(R.id.test_stations_title);
        testSubtitle = root.findViewById(R.id.test_stations_subtitle);
        timerTitle = root.findViewById(R.id.test_stations_timer_title);
        timerSubtitle = root.findViewById(R.id.test_stations_timer_subtitle);
        allZoneLabel = root.findViewById(R.id.all_zone_test_2);
        timePicker = root.findViewById(R.id.test_stations_time_picker);

        startButton = root.findViewById(R.id.test_stations_start_button);
        stopButton1 = root.findViewById(R.id.test_stations_stop_button1);
        stopButton2 = root.findViewById(R.id.test_stations_stop_button2);

        onView = root.findViewById(R.id.test_on_view);
        offView = root.findViewById(R.id.test_off_view);

        testImage = root.findViewById(R.id.test_stations_image);
        ImageView onOffImage = root.findViewById(R.id.test_stations_on_off_image);

        setupButtonListeners();

        // Starts on the off panel until refreshTestView runs in onResume.
        onView.setVisibility(View.INVISIBLE);
        offView.setVisibility(View.VISIBLE);

        // A saved picker value from onPause wins over the device's test program duration.
        if (getTabActivity().testMinutes != null)
            timePicker.setNumMinutes(getTabActivity().testMinutes);
        else
            timePicker.setNumMinutes(model.testProgramDuration);

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the minutes so the next onCreateView restores them.
        getTabActivity().testMinutes = timePicker.getNumMinutes();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stationsUpdatedReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before registering, so the view is current even if no broadcast arrives.
        refreshTestView();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                stationsUpdatedReceiver, new IntentFilter("StationsUpdatedNotification"));
    }
}
