/*
 * Lists the locations of one cached site and moves the user to the next level of the site,
 * location, controller and device hierarchy. onCreate finds the site in HierarchyCache from the
 * AccountID extra. When LoadLocations is true, it starts a fetch through onRefresh. onResume and
 * each successful fetch rebuild the list from account.locations. Tapping a row loads that
 * location's gateways, then navigateToLocation opens the deepest screen the cached data allows and
 * stores the chosen location in AppPrefs, which onResume clears again on return.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.sections.SectionedAdapter;
import app.ui.sections.ViewHolder;

import com.prisafen.irrigationremote.AppDelegate;
import com.prisafen.irrigationremote.R;
import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Controller;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.model.Site;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.HierarchyCache;

public class LocationsActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	SwipeRefreshLayout refreshLayout;
	ListView listView;

	/**
	 * Site found in onCreate from the AccountID extra; when it is null the list is given no items.
	 */
	Site account;
	
	private static class LocationViewHolder implements ViewHolder {
		public TextView titleView, subtitleView;
	}

	private SectionedAdapter<LocationViewHolder> adapter = new SectionedAdapter<LocationViewHolder>() {
		@Override
		public View inflateView(int position, int section, View parent) {
			return getLayoutInflater().inflate(R.layout.cell_standard, null);
		}

		@Override
		public void bindView(int position, int section, int item, LocationViewHolder holder, View convertView) {
			// The item is looked up by the row's position in the list; each row shows the location
			// name as its title and its address as its subtitle.
			Location location = (Location)getItem(position);
			holder.titleView.setText(location.name);
			holder.subtitleView.setText(location.getAddress());
		}

		@Override
		public LocationViewHolder createViewHolder(int position, int section, View convertView) {
			LocationViewHolder vh = new LocationViewHolder();
			vh.titleView = convertView.findViewById(R.id.standard_cell_title);
			vh.subtitleView = convertView.findViewById(R.id.standard_cell_subtitle);
			return vh;
		}
	};
	
	/**
	 * Picks the destination. With a default controller and a default device, it opens TabActivity
	 * directly. With a controller but no device, it opens DevicesActivity with LoadDevice true.
	 * With no controller, it opens GatewaysActivity with LoadGateways true. Every intent carries
	 * the IDs found so far so the next screen can look them up again.
	 */
	private void navigateToLocation(Location loc) {
		// Stored before the next screen starts; onResume sets it back to null when the user
		// returns here.
		AppPrefs.setLocation(loc);
		//Go into a single controller if possible
		Controller ctr = loc.getDefaultController();
		if (ctr != null) {
			Device dev = ctr.getDefaultDevice();
			if (dev != null) {
				Intent i = new Intent(LocationsActivity.this, TabActivity.class);
				i.putExtra("AccountID", account.id);
				i.putExtra("LocationID", loc.id);
				i.putExtra("GatewayID", ctr.id);
				i.putExtra("DeviceID", dev.id);
				startActivity(i);
			} else {
				Intent j = new Intent(LocationsActivity.this, DevicesActivity.class);
				j.putExtra("AccountID", account.id);
				j.putExtra("LocationID", loc.id);
				j.putExtra("GatewayID", ctr.id);
				j.putExtra("LoadDevice", true);
				startActivity(j);
			}
		} else {
			Intent i = new Intent(LocationsActivity.this, GatewaysActivity.class);
			i.putExtra("AccountID", account.id);
			i.putExtra("LocationID", loc.id);
			i.putExtra("LoadGateways", true);
			startActivity(i);
		}
	}

	/**
	 * Fills the adapter from the in-memory site rather than the network, so it is cheap to call
	 * from onResume and after every fetch.
	 */
	private void reloadLocations() {
		if (account != null) {
			adapter.setItems(account.locations);
		} else {
			adapter.setItems(null);
		}
	}

	/**
	 * Also called directly from onCreate for the first load; the spinner is switched off on both
	 * success and failure, never left running.
	 */
	@Override
	public void onRefresh() {
		//Reload API data
		WebServiceHelper.getInstance().loadLocations(account, new WebServiceHelper.CompletionListener() {
			@Override
			public void onDone() {
				reloadLocations();

				refreshLayout.setRefreshing(false);
			}

			@Override
			public void onFailure(boolean unauthorized, boolean timeout) {
				// The spinner stops before any dialog; unauthorized wins over timeout when both
				// flags are set.
				refreshLayout.setRefreshing(false);
				if (unauthorized) {
					AppDelegate.showErrorDialog(R.string.global_unauthorized_title, R.string.global_unauthorized_message, LocationsActivity.this);
				} else if (timeout) {
					AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, LocationsActivity.this);
				} else {
					AppDelegate.showErrorDialog(R.string.locations_error_title, R.string.locations_error_message, LocationsActivity.this);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// With several sites this screen was reached from the accounts list, so finishing returns
		// there. With one site there is no list to go back to, so the home screen is brought
		// forward and this activity stays in its task.
		if (HierarchyCache.getInstance().sites.size() > 1) {
			//When going back to accounts, just finish the activity
			finish();
		} else {
			//Bring to front home screen
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_HOME);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_standard_list);

        getActionBar().setDisplayShowHomeEnabled(false);
		//Only show back button if there is more than one account
		if (HierarchyCache.getInstance().sites.size() > 1) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Extras are read without a null check, so callers must always pass AccountID;
		// LoadLocations reads as false when absent.
		boolean doLoad = getIntent().getExtras().getBoolean("LoadLocations");
		int accountId = getIntent().getExtras().getInt("AccountID");
		account = HierarchyCache.getInstance().findSite(accountId);

		if (account != null) {
			AppPrefs.setAccount(account);
			
			refreshLayout = findViewById(R.id.standard_list_refreshControl);
			refreshLayout.setOnRefreshListener(this);

			listView = findViewById(R.id.standard_list_listview);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			
			if (doLoad) {
				// Sets the refresh indicator's resting offset to 24 dp converted to pixels, for
				// example 48 px at a density of 2.0, so it shows during the refresh started from
				// code.
				refreshLayout.setProgressViewOffset(false, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, getResources().getDisplayMetrics()));
				refreshLayout.setRefreshing(true);
				// Called after setRefreshing(true), because onRefresh only ever turns the
				// indicator off.
				this.onRefresh();
			}
		} else {
			//Navigate back to login
			Intent i = new Intent(this, LoginActivity.class);
			// CLEAR_TOP with SINGLE_TOP goes back to a LoginActivity already in the task and
			// removes the screens above it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater mi = getMenuInflater();
    	mi.inflate(R.menu.menu_info, menu);
    	
    	MenuItem menuItem = menu.findItem(R.id.menu_info);
    	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    	return super.onCreateOptionsMenu(menu);
    }

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
		final Location loc = (Location)adapter.getItem(position);
		// Modal spinner shown while the location's gateways load.
		final ProgressDialog spinnerDlg = ProgressDialog.show(this, null, getString(R.string.locations_loading));
		WebServiceHelper.getInstance().loadGateways(loc, new WebServiceHelper.CompletionListener() {
			@Override
			public void onDone() {
				// Navigation also happens on failure, using whatever is already cached for the
				// location; the dialog is dismissed after the next screen is started.
				navigateToLocation(loc);
				spinnerDlg.dismiss();
			}

			@Override
			public void onFailure(boolean unauthorized, boolean timedOut) {
				navigateToLocation(loc);
				spinnerDlg.dismiss();
			}
		});
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case R.id.menu_info:
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			return true;
		case android.R.id.home:
			//Return back to accounts list
			finish();
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// Clearing the location marks the user as back at the location level; reloading picks up
		// changes made while other screens were on top.
		AppPrefs.setLocation(null);
    	reloadLocations();
    }
}
