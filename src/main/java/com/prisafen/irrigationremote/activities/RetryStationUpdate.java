/*
 * Delayed retry that repeats its owner's sendStationCommand call with the same parameters,
 * including the original deadline, so retrying ends once that deadline passes.
 */
package com.prisafen.irrigationremote.activities;

import app.util.DelayedRunner;

class RetryStationUpdate implements DelayedRunner.Task
{
    final StationUpdateCallback owner;

    RetryStationUpdate(StationUpdateCallback owner)
    {
        this.owner = owner;
    }

    @Override
    public void execute()
    {
        owner.activity.sendStationCommand(owner.silent, owner.deadline, owner.mode, owner.runMode, owner.station);
    }
}
