/*
 * Completion handler for a start or stop request. On success it resets the stored station and
 * program states, records the local timer end for a start, dismisses the dialog, redraws, and
 * schedules RetryStationMode to confirm the change; the spinner stays up until that confirmation
 * ends. On error it clears the spinner and the dialog and always shows the error.
 */
package com.prisafen.irrigationremote.activities;

import android.app.ProgressDialog;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Station;

class StationModeCallback implements WebServiceHelper.CompletionListener
{
    final StationDetailActivity activity;
    final Station.StationState mode;
    final Integer duration;
    final ProgressDialog dialog;

    StationModeCallback(StationDetailActivity activity, final Station.StationState mode, final Integer duration, ProgressDialog dialog)
    {
        this.activity = activity;
        this.mode = mode;
        this.duration = duration;
        this.dialog = dialog;
    }

    @Override
    public void onDone()
    {
        Station.resetAll(activity.device.stations, activity.device.programs);

        if (mode != Station.StationState.Off)
        {
            // The duration is in minutes: a picker value of 90 sets timerEnd to 90 minutes from
            // now.
            activity.station.timerEnd = new ShiftedDate().plusMinutes(duration);
        }

        dialog.dismiss();
        activity.scheduleRefresh();
        DelayedRunner.runDelayed(1000, new RetryStationMode(this));
    }

    @Override
    public void onFailure(boolean unauthorized, boolean timeout)
    {
        activity.hideLoading();
        dialog.dismiss();
        activity.showError(unauthorized, timeout, R.string.status_change_error_title, R.string.status_change_error_message);
    }
}
