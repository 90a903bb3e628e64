/*
 * Runs one second after a successful toggle, queued by ProgramToggleCallback, and decides how
 * status polling resumes. With stations present it schedules a status check five seconds later for
 * the toggled state in Program mode; otherwise it restarts the refresh timer.
 */
package com.prisafen.irrigationremote.fragments;

import com.prisafen.irrigationremote.activities.TabActivity;
import com.prisafen.irrigationremote.model.Station;

import app.util.DelayedRunner;
import app.util.ShiftedDate;

class ToggleCompletionCallback implements DelayedRunner.Task {

	final ProgramToggleCallback parent;

	ToggleCompletionCallback(final ProgramToggleCallback callback) {
		parent = callback;
	}

	@Override
	public void execute() {
		// A null or empty station list has no station to check, so polling falls back to the
		// periodic timer.
		if (parent.fragment.device.stations != null && !parent.fragment.device.stations.isEmpty()) {
			final TabActivity activity = parent.fragment.getTabActivity();
			// Asks for a status update five seconds from now.
			// Passes only the first station.
			activity.scheduleStatusCheck(false, new ShiftedDate().plusSeconds(5), parent.state, Station.RunMode.Program, parent.fragment.device.stations.get(0));
		} else {
			parent.fragment.getTabActivity().startRefreshTimer();
		}
	}

}
