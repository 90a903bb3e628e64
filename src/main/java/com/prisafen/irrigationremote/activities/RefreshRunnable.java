/*
 * Runs on the UI thread and passes the timer task's station to resendStationTimer.
 */
package com.prisafen.irrigationremote.activities;

class RefreshRunnable implements Runnable
{
    final RefreshTimerTask owner;

    RefreshRunnable(RefreshTimerTask owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        owner.activity.resendStationTimer(owner.station);
    }
}
