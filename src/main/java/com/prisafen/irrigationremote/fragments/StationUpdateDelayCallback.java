package com.prisafen.irrigationremote.fragments;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.model.Station.RunMode;

/**
 * Schedules a Normal-mode status check 5 seconds out for the station that was selected when this
 * task runs.
 */
class StationUpdateDelayCallback implements DelayedRunner.Task {

    final StationUpdateCallback callback;

    StationUpdateDelayCallback(StationUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Reads selectedStation when the task runs, so paging during the delay changes which
        // station is checked.
        this.callback.fragment.getTabActivity().scheduleStatusCheck(false, (new ShiftedDate()).plusSeconds(5), this.callback.state, RunMode.Normal, this.callback.fragment.selectedStation);
    }
}
