/*
 * Completion handler for a device data fetch that decides whether the station has reached the
 * expected state. With both a station and a deadline, it re-sends the fetch through
 * RetryStationUpdate until the state matches or the deadline passes; otherwise the first success
 * counts. Once ready, it hides the spinner and re-arms the refresh timer.
 */
package com.prisafen.irrigationremote.activities;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Station;

class StationUpdateCallback implements WebServiceHelper.CompletionListener
{
    final StationDetailActivity activity;
    final Station station;
    final ShiftedDate deadline;
    final Station.RunMode runMode;
    final Station.StationState mode;
    final boolean silent;

    StationUpdateCallback(StationDetailActivity activity, Station station, ShiftedDate deadline, Station.StationState mode, Station.RunMode runMode, boolean silent)
    {
        this.activity = activity;
        this.station = station;
        this.deadline = deadline;
        this.mode = mode;
        this.runMode = runMode;
        this.silent = silent;
    }

    @Override
    public void onDone()
    {
        if (isReady(activity.device, station, deadline, mode, runMode))
        {
            activity.hideLoading();
            activity.scheduleRefresh();
        }
        else
        {
            DelayedRunner.runDelayed(1000, new RetryStationUpdate(this));
        }
    }

    /**
     * Whether polling can stop; TabActivity's status checks ask the same.
     */
    static boolean isReady(Device device, Station station, ShiftedDate deadline, Station.StationState mode, Station.RunMode runMode)
    {
        boolean ready = true;

        // A null station or deadline means a plain refresh, so ready stays true.
        if (station != null && deadline != null)
        {
            ShiftedDate now = new ShiftedDate();

            // Once the deadline has passed, ready stays true and polling stops even if the state
            // never matched.
            if (now.isBefore(deadline))
            {
                // Stopping applies to the whole device, so every station must match; after one
                // fails, the ready guard skips the rest. For example, with stations A, B and C
                // where B isn't Off, ready turns false at B and a retry is scheduled.
                if (mode == Station.StationState.Off && device.stations != null && device.stations.size() > 0)
                {
                    // Need every one to be OFF
                    for (Station aStation : device.stations)
                    {
                        if (ready)
                        {
                            ready = aStation.matchesState(mode, runMode);
                        }
                    }
                }
                else
                {
                    ready = station.matchesState(mode, runMode);
                }
            }
        }

        return ready;
    }

    @Override
    public void onFailure(boolean unauthorized, boolean timeout)
    {
        // An error ends polling; silent calls, such as timer-driven polls or polls after a gateway
        // failure, show no dialog.
        activity.hideLoading();

        if (!silent)
        {
            activity.showError(unauthorized, timeout, R.string.status_error_title, R.string.status_error_message);
        }
    }
}
