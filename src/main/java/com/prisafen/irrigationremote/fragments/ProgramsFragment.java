/*
 * Shows the current device's programs in a two-section list. reloadPrograms updates each program's
 * state and rebuilds the sections. It runs on resume, on a "StationsUpdatedNotification" local
 * broadcast while resumed, and from ProgramToggleCallback after a request. Tapping a row calls
 * toggleProgram, which stops the activity's refresh timer, shows a progress dialog and sends
 * either a stop-all or a start-program request handled by ProgramToggleCallback. The device is
 * read from the hosting TabActivity in onCreateView, so it must be set there before the view is
 * created.
 */
package com.prisafen.irrigationremote.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.sections.SectionedAdapter;
import app.ui.sections.ViewHolder;

import com.google.gson.internal.LinkedTreeMap;

import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.activities.TabActivity;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Program;
import com.prisafen.irrigationremote.model.Station;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lists an all-stop row followed by one row per program of the current device.
 */
public class ProgramsFragment extends Fragment {

	private SectionedAdapter<ProgramViewHolder> adapter = new SectionedAdapter<ProgramViewHolder>() {

		@Override
		public View inflateView(int position, int type, View convertView) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view;
			// Type 0 gets the stop-row layout; any other type gets the program cell.
			if (type == 0) {
				view = inflater.inflate(R.layout.cell_all_stop, null);
			} else {
				view = inflater.inflate(R.layout.cell_program, null);
			}
			return view;
		}

		@Override
		public void bindView(int position, int section, int index, ProgramViewHolder viewHolder, View view) {
			final Program p;

			// Section 0 is the stop row, with no program; when the device is disabled its title
			// reads offline instead.
			if (section == 0) {
				p = null;
				if (device.enabled) {
					viewHolder.title.setText(R.string.program_all_stop);
				} else {
					viewHolder.title.setText(R.string.global_offline);
				}
			} else {
				p = (Program) getItem(position);
				viewHolder.title.setText(p.summary);
				// Cycles through the icons by display number: 1 gives a_button, 8 gives h_button,
				// and 9 wraps to a_button because (9-1) % 8 is 0.
				viewHolder.image.setImageResource(icons.get((p.displayNumber - 1) % icons.size()));
				if (p != null) {
					Station.StationState s = p.runState;
					// A running program (On or Timer) shows the on image; any other state shows
					// the play button.
					if (s == Station.StationState.On || s == Station.StationState.Timer) {
						viewHolder.button.setBackgroundResource(R.drawable.on);
					} else {
						viewHolder.button.setBackgroundResource(R.drawable.play_button);
					}
				} else {
					viewHolder.button.setBackgroundResource(R.drawable.on);
				}
			}
			// Offline devices keep their rows visible but disable every button.
			viewHolder.button.setEnabled(device.enabled);
			// A new listener is set on every bind, so the button acts on the program bound to this
			// row now.
			viewHolder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (p != null) {
						// A running program is left as it is; only an idle one gets started
						Station.StationState start = p.runState;
						if (start != Station.StationState.On && start != Station.StationState.Timer) {
							toggleProgram(p, Station.StationState.On);
						}
					} else if (p == null) {
						// The stop row stops every station on the device.
						toggleProgram(p, Station.StationState.Off);
					}
				}
			});
		}

		@Override
		public ProgramViewHolder createViewHolder(int position, int section, View convertView) {
			ProgramViewHolder viewHolder = new ProgramViewHolder();
			// The stop row has no image view, so image stays null there; bindView touches image
			// only in the program section.
			if (section == 0) {
				viewHolder.title = convertView.findViewById(R.id.all_stop_cell_title);
				viewHolder.button = convertView.findViewById(R.id.all_stop_cell_on_off_button);
			} else {
				viewHolder.title = convertView.findViewById(R.id.program_cell_title);
				viewHolder.image = convertView.findViewById(R.id.program_cell_image);
				viewHolder.button = convertView.findViewById(R.id.program_cell_on_off_button);
			}
			return viewHolder;
		}

	    @Override
		public boolean usesSectionTypes() {
 	        return true;
		}

	};


	/**
	 * Set in onCreateView to eight drawables, indexed by program display number.
	 */
	public List<Integer> icons;

	/**
	 * Shared with ProgramToggleCallback and ToggleCompletionCallback, which read its stations and
	 * programs.
	 */
	Device device;

	ListView listView;

	private void toggleProgram(final Program p, final Station.StationState s) {
		final TabActivity a = getTabActivity();
		// Stopped before the request; onFailure restarts it, and on success
		// ToggleCompletionCallback either restarts it or schedules a status check.
		a.stopRefreshTimer();
		final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.status_updating));
		final ProgramToggleCallback callback = new ProgramToggleCallback(ProgramsFragment.this, s, p, pd);
		// Off always means stop-all, whatever p is; only the stop row passes Off, with p null.
		if (s == Station.StationState.Off) {
			WebServiceHelper.getInstance().stopAllStations(device, callback);
		} else {
			WebServiceHelper.getInstance().startProgram(p, device, callback);
		}
	}

	private BroadcastReceiver stationsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			reloadPrograms();
		}

	};

	final void reloadPrograms() {
		// Gson's LinkedTreeMap iterates in insertion order, so the Stop section is always listed
		// before Programs.
		Map<String,List<?>> sections = new LinkedTreeMap<>();
		final List<Program> programs = device.programs;
		// A null program list skips the state update but is still put in as the Programs section.
		if (programs != null) {
			for (final Program program : programs) {
				program.updateState();
			}
		}
		// The stop row is a single placeholder string, giving section 0 exactly one item.
		sections.put("Stop", Arrays.asList("Stop"));
		sections.put("Programs", device.programs);
		adapter.setSections(sections);
	}

	final TabActivity getTabActivity() {
		return (TabActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_programs, null);
		// Order matters: the icon index is derived from displayNumber.
		icons = Arrays.asList(
				R.drawable.a_button,
				R.drawable.b_button,
				R.drawable.c_button,
				R.drawable.d_button,
				R.drawable.e_button,
				R.drawable.f_button,
				R.drawable.g_button,
				R.drawable.h_button);
		// The device is taken from the hosting TabActivity; the fragment must be attached to
		// one.
		device = getTabActivity().device;

		listView = view.findViewById(R.id.programs_listview);
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters in the lifecycle callback paired with the registration in onResume, so
		// broadcasts arrive only while the fragment is active.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stationsReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads first so changes made while paused show up, then listens for further station
		// updates.
		reloadPrograms();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stationsReceiver, new IntentFilter("StationsUpdatedNotification"));
	}
	
	/**
	 * Holds the row's views; image is left null for the stop row.
	 */
	private static class ProgramViewHolder implements ViewHolder {
		public TextView title;
		public ImageView image;
		public Button button;
	}

}
