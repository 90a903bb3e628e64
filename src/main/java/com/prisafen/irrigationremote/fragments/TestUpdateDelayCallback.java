package com.prisafen.irrigationremote.fragments;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.model.Station.RunMode;

/**
 * Queues a test-cycle status check, or resumes normal refreshing if there are no stations.
 */
class TestUpdateDelayCallback implements DelayedRunner.Task {

    final TestUpdateCallback callback;

    TestUpdateDelayCallback(TestUpdateCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {

        // Only the first station is checked, because it opens the cycle. A null or empty list falls
        // back to restarting the refresh timer.
        if (callback.fragment.model.stations != null && !callback.fragment.model.stations.isEmpty()) {
            callback.fragment.getTabActivity().scheduleStatusCheck(
                    false, (new ShiftedDate()).plusSeconds(5), callback.state, RunMode.Test, callback.fragment.model.stations.get(0));
        } else {
            callback.fragment.getTabActivity().startRefreshTimer();
        }
    }
}
