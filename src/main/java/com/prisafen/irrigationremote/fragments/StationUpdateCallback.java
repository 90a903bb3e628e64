/*
 * Handles the server's reply to a start or stop sent from StationsFragment.sendStationCommand. On
 * success it resets every station, sets the timer end on the station captured at construction,
 * closes the progress dialog, redraws the pager, and after one second hands off to
 * StationUpdateDelayCallback for the follow-up status check. On failure it restarts the refresh
 * timer that sendStationCommand stopped, and shows an error.
 */
package com.prisafen.irrigationremote.fragments;

import android.app.ProgressDialog;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Station.StationState;

class StationUpdateCallback implements WebServiceHelper.CompletionListener {

    final StationsFragment fragment;
    final StationState state;
    final Integer minutes;
    final ProgressDialog dialog;
    /**
     * The station selected when the command was sent, which the user may page away from before
     * the reply or the status check.
     */
    final Station station;

    StationUpdateCallback(StationsFragment fragment, StationState state, Integer minutes, ProgressDialog dialog) {
        this.fragment = fragment;
        this.state = state;
        this.minutes = minutes;
        this.dialog = dialog;
        this.station = fragment.selectedStation;
    }

    @Override
    public void onDone() {

        // The reset runs before the timer end is written, so the selected station's new end time
        // is not overwritten by the reset.
        Station.resetAll(fragment.model.stations, fragment.model.programs);

        if (state != StationState.Off) {
            // For example, with a picker value of 15 the station's timer ends 15 minutes from now.
            station.timerEnd = new ShiftedDate().plusMinutes(minutes);
        }

        dialog.dismiss();
        this.fragment.reloadStations();

        // StationUpdateDelayCallback adds another 5 seconds, so the status check runs about 6
        // seconds after the reply.
        DelayedRunner.runDelayed(1000, new StationUpdateDelayCallback(this));
    }

    @Override
    public void onFailure(boolean unauthorized, boolean offline) {
        // sendStationCommand stopped the refresh timer before sending, so a failed request must
        // restart it here.
        fragment.getTabActivity().startRefreshTimer();
        dialog.dismiss();
        fragment.getTabActivity().showRequestError(unauthorized, offline, R.string.status_change_error_title, R.string.status_change_error_message);
    }
}
