package com.prisafen.irrigationremote.fragments;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.model.Station.RunMode;

/**
 * Schedules a Normal-mode status check 5 seconds out for the station that the command was sent
 * for.
 */
class StationUpdateDelayCallback implements DelayedRunner.Task {

    final StationUpdateCallback callback;

    StationUpdateDelayCallback(StationUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        // Paging during the delay doesn't change which station is checked.
        this.callback.fragment.getTabActivity().scheduleStatusCheck(false, (new ShiftedDate()).plusSeconds(5), this.callback.state, RunMode.Normal, this.callback.station);
    }
}
