/*
 * Follow-up to a start or stop request: it polls device data for the activity's station with a
 * deadline five seconds ahead and not silent, so StationUpdateCallback retries until the new state
 * shows or time runs out.
 */
package com.prisafen.irrigationremote.activities;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.model.Station;

class RetryStationMode implements DelayedRunner.Task
{
    final StationModeCallback owner;

    RetryStationMode(StationModeCallback owner)
    {
        this.owner = owner;
    }

    @Override
    public void execute()
    {
        owner.activity.sendStationCommand(false, new ShiftedDate().plusSeconds(5), owner.mode, Station.RunMode.Normal, owner.activity.station);
    }
}
