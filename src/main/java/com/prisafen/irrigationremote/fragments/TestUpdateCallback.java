/*
 * Handles the reply to a test start or stop. On success it resets every station and, for a start,
 * gives each station a back-to-back Test window. It then closes the dialog, refreshes the test
 * view, and after one second runs TestUpdateDelayCallback, which schedules the status check. On
 * failure it restarts the refresh timer and shows an error.
 */
package com.prisafen.irrigationremote.fragments;

import android.app.ProgressDialog;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Station.RunMode;
import com.prisafen.irrigationremote.model.Station.StationState;

class TestUpdateCallback implements WebServiceHelper.CompletionListener {

    final TestStationsFragment fragment;
    final StationState state;
    final Integer minutes;
    final ProgressDialog dialog;

    TestUpdateCallback(TestStationsFragment fragment, StationState state, Integer minutes, ProgressDialog dialog) {
        this.fragment = fragment;
        this.state = state;
        this.minutes = minutes;
        this.dialog = dialog;
    }

    @Override
    public void onDone() {

        // The reset runs before the test windows are written, so the new windows are not cleared
        // by it.
        Station.resetAll(this.fragment.model.stations, this.fragment.model.programs);

        if (this.state != StationState.Off) {

            // Stations are tested one after another, each for the chosen number of minutes
            ShiftedDate start = new ShiftedDate();
            for (Station station : fragment.model.stations) {
                station.mode = RunMode.Test;
                station.onTime = start;
                // Each station's off time becomes the next station's on time: with 5 minutes and
                // three stations, the windows are 0 to 5, 5 to 10 and 10 to 15 minutes from now.
                start = start.plusMinutes(this.minutes);
                station.offTime = start;
            }
        }

        this.dialog.dismiss();
        // The refresh shows the on panel right away, with the first station's countdown.
        this.fragment.refreshTestView();

        DelayedRunner.runDelayed(1000, new TestUpdateDelayCallback(this));
    }

    @Override
    public void onFailure(boolean unauthorized, boolean offline) {

        // sendTestCommand stopped the refresh timer before sending, so a failed request must
        // restart it here.
        this.fragment.getTabActivity().startRefreshTimer();
        this.dialog.dismiss();

        this.fragment.getTabActivity().showRequestError(
                unauthorized, offline, R.string.status_change_error_title, R.string.status_change_error_message);
    }
}
