/*
 * Third level of the browser: it lists the controllers of one location and opens DevicesActivity
 * for the tapped one. onCreate finds the location in HierarchyCache from the AccountID and
 * LocationID extras and stores it in AppPrefs. If LoadGateways is true, it shows the spinner and
 * fetches the controllers at once. A missing location sends the user to login. Pull-to-refresh
 * reloads through WebServiceHelper into location.controllers, and each resume redraws from that
 * list and clears the stored gateway.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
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
import com.prisafen.irrigationremote.model.Location;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.HierarchyCache;

public class GatewaysActivity extends Activity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refreshLayout;
    ListView listView;
    /**
     * Set once in onCreate. It is null when the cache lookup failed, and refreshGateways then
     * gives the adapter null items.
     */
    Location location;

    private static class GatewayViewHolder implements ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
    }

    /**
     * Rows reuse cell_standard and bind a Controller's name and description into the title and
     * subtitle views.
     */
    private SectionedAdapter<GatewayViewHolder> gatewayAdapter = new SectionedAdapter<GatewayViewHolder>() {
        @Override
        public View inflateView(int position, int section, View parent) {
            return getLayoutInflater().inflate(R.layout.cell_standard, null);
        }

        @Override
        public void bindView(int position, int section, int item, GatewayViewHolder holder, View convertView) {
            Controller gateway = (Controller) getItem(position);
            holder.titleView.setText(gateway.name);
            holder.subtitleView.setText(gateway.description);
        }

        @Override
        public GatewayViewHolder createViewHolder(int position, int section, View convertView) {
            GatewayViewHolder holder = new GatewayViewHolder();
            holder.titleView = convertView.findViewById(R.id.standard_cell_title);
            holder.subtitleView = convertView.findViewById(R.id.standard_cell_subtitle);
            return holder;
        }
    };

    private void refreshGateways() {
        if (location != null) {
            gatewayAdapter.setItems(location.controllers);
        } else {
            gatewayAdapter.setItems(null);
        }
    }

    @Override
    public void onRefresh() {
        // loadGateways updates the location's controller list. onDone redraws from that list
        // rather than from any returned value.
        WebServiceHelper.getInstance().loadGateways(location, new WebServiceHelper.CompletionListener() {
            @Override
            public void onDone() {
                refreshGateways();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout) {
                // The spinner stops first. Unauthorized outranks timeout, and other failures get
                // the gateways message.
                refreshLayout.setRefreshing(false);
                if (unauthorized) {
                    AppDelegate.showErrorDialog(R.string.global_unauthorized_title, R.string.global_unauthorized_message, GatewaysActivity.this);
                } else if (timeout) {
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, GatewaysActivity.this);
                } else {
                    AppDelegate.showErrorDialog(R.string.gateways_error_title, R.string.gateways_error_message, GatewaysActivity.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard_list);

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Needs non-null extras. Missing keys read as false or 0.
        boolean doLoad = getIntent().getExtras().getBoolean("LoadGateways");
        int accountID = getIntent().getExtras().getInt("AccountID");
        int locationID = getIntent().getExtras().getInt("LocationID");
        // findLocation returns the cached location for this account and location id, or null.
        location = HierarchyCache.getInstance().findLocation(accountID, locationID);

        if (location != null) {
            AppPrefs.setLocation(location);

            refreshLayout = findViewById(R.id.standard_list_refreshControl);
            refreshLayout.setOnRefreshListener(this);
            listView = findViewById(R.id.standard_list_listview);
            listView.setAdapter(gatewayAdapter);
            listView.setOnItemClickListener(this);

            if (doLoad) {
                // Converts 24 dp to pixels, e.g. 72 px at density 3.0, so the spinner appears
                // lowered without a pull gesture.
                int distToTrigger = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        24, getResources().getDisplayMetrics());

                refreshLayout.setProgressViewOffset(
                        false,
                        0,
                        distToTrigger
                );

                // setRefreshing(true) alone shows the spinner but does not fire onRefresh, hence
                // the direct call.
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        } else {
            // Same recovery as DevicesActivity: without cached data, the user returns to an
            // existing login screen and the activities above it are cleared.
            Intent i = new Intent(this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        menu.findItem(R.id.menu_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Controller gateway = (Controller) gatewayAdapter.getItem(position);

        // Ids are taken from the controller itself. LoadDevice=true makes DevicesActivity load the
        // device list as soon as it opens.
        Intent i = new Intent(this, DevicesActivity.class);
        i.putExtra("AccountID", gateway.siteId);
        i.putExtra("LocationID", gateway.locationId);
        i.putExtra("GatewayID", gateway.id);
        i.putExtra("LoadDevice", true);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes, returning to the previous screen.
                finish();
                return true;
            case R.id.menu_info:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stored gateway each time this list shows, undoing the setGateway that
        // DevicesActivity did when it opened.
        AppPrefs.setGateway(null);
        refreshGateways();
    }
}
