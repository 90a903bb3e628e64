/*
 * One-shot task armed by scheduleRefresh; java.util.Timer runs it on a background thread, so it
 * posts RefreshRunnable to the UI thread before touching the activity.
 */
package com.prisafen.irrigationremote.activities;

import com.prisafen.irrigationremote.model.Station;

import java.util.TimerTask;

class RefreshTimerTask extends TimerTask
{
    final StationDetailActivity activity;
    final Station station;

    RefreshTimerTask(StationDetailActivity activity, Station station)
    {
        this.activity = activity;
        this.station = station;
    }

    @Override
    public void run()
    {
        activity.runOnUiThread(new RefreshRunnable(this));
    }
}
