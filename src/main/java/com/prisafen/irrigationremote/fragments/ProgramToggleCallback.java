/*
 * Completion listener for a start-program or stop-all request sent by ProgramsFragment. On success
 * it resets stations and programs. For a start, it then sets predicted on and off times for the
 * program's stations one after another from now. It then closes the progress dialog, redraws the
 * list and after one second hands off to ToggleCompletionCallback. On failure it restarts the
 * refresh timer that the fragment stopped and shows an error.
 */
package com.prisafen.irrigationremote.fragments;

import android.app.ProgressDialog;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Program;
import com.prisafen.irrigationremote.model.Station;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

class ProgramToggleCallback implements WebServiceHelper.CompletionListener {

	/**
	 * Package-visible because ToggleCompletionCallback reads fragment and state.
	 */
	final ProgramsFragment fragment;
	final Station.StationState state;
	final Program program;
	final ProgressDialog dialog;

	ProgramToggleCallback(final ProgramsFragment parent, final Station.StationState swappedState, final Program togglingProgram, final ProgressDialog progressDialog) {
		fragment = parent;
		state = swappedState;
		program = togglingProgram;
		dialog = progressDialog;
	}

	@Override
	public void onDone() {
		Station.resetAll(fragment.device.stations, fragment.device.programs);

		// Off is the stop-all request, for which program is null, so program is touched only
		// inside this branch.
		if (state != Station.StationState.Off) {
			final ShiftedDate now = new ShiftedDate();
			program.startTime = now;
			// onTime moves forward one slot per station found; with three stations and a duration
			// of 2, endTime ends up 360 seconds after now.
			ShiftedDate onTime = now;
			// Each station's slot is testProgramDuration minutes; with 2 the stations run 120
			// seconds apart, one after another.
			final Integer onTimeDelta = fragment.device.testProgramDuration * 60;
			for (final Integer stationNumber : program.stationNumbers) {
				final Station station = Station.findStation(fragment.device.stations, stationNumber);
				if (station != null) {
					station.mode = Station.RunMode.Program;
					station.onTime = onTime;
					// Stations missing from the device are skipped and take no time slot.
					onTime = onTime.plusSeconds(onTimeDelta);
					station.offTime = onTime;
				}
			}
			// The program ends when its last station does.
			program.endTime = onTime;
		}
		dialog.dismiss();
		fragment.reloadPrograms();
		// The one-second delay comes before ToggleCompletionCallback decides how polling resumes.
		DelayedRunner.runDelayed(1000, new ToggleCompletionCallback(this));
	}

	@Override
	public void onFailure(boolean unauthorized, boolean offline) {
		// The refresh timer was stopped in toggleProgram, and nothing on this path runs
		// ToggleCompletionCallback, so it is restarted here.
		fragment.getTabActivity().startRefreshTimer();
		dialog.dismiss();
		fragment.getTabActivity().showRequestError(unauthorized, offline, R.string.status_change_error_title, R.string.status_change_error_message);
	}

}
