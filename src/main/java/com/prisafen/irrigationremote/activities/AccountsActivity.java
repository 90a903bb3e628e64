/*
 * Top level of the account → location → gateway → device browser. It lists the sites held in
 * HierarchyCache and opens LocationsActivity for the tapped one. The list is rebuilt from the
 * cache on every resume. Pull-to-refresh asks WebServiceHelper to reload accounts into that same
 * cache list and then rebuilds the list from it. Resuming also clears the stored account in
 * AppPrefs.
 */
package com.prisafen.irrigationremote.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.prisafen.irrigationremote.model.Site;
import com.prisafen.irrigationremote.storage.AppPrefs;
import com.prisafen.irrigationremote.storage.HierarchyCache;

import java.util.List;

public class AccountsActivity extends Activity implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refreshLayout;
    ListView listView;

    private static class AccountViewHolder implements ViewHolder {

        public TextView titleView;
        public TextView subtitleView;
    }

    /**
     * Adapter over the cached sites. Each row inflates cell_standard and binds the site's name and
     * description into its title and subtitle views.
     */
    private SectionedAdapter<AccountViewHolder> accountAdapter = new SectionedAdapter<AccountViewHolder>() {
        @Override
        public View inflateView(int position, int section, View parent) {
            return getLayoutInflater().inflate(R.layout.cell_standard, null);
        }

        @Override
        public void bindView(int position, int section, int item, AccountViewHolder holder, View convertView) {
            Site account = (Site) getItem(position);
            holder.titleView.setText(account.name);
            holder.subtitleView.setText(account.description);
        }

        @Override
        public AccountViewHolder createViewHolder(int position, int section, View convertView) {
            AccountViewHolder holder = new AccountViewHolder();
            holder.titleView = convertView.findViewById(R.id.standard_cell_title);
            holder.subtitleView = convertView.findViewById(R.id.standard_cell_subtitle);
            return holder;
        }
    };

    /**
     * Called both on resume and after a successful reload, always reading HierarchyCache's sites
     * list.
     */
    private void refreshAccounts() {
        accountAdapter.setItems(HierarchyCache.getInstance().sites);
    }

    @Override
    public void onRefresh() {
        // The cache's own sites list is handed to loadAccounts. The success path ignores the
        // returned list and redraws from the cache.
        WebServiceHelper.getInstance().loadAccounts(HierarchyCache.getInstance().sites, false, new WebServiceHelper.AccountsListener() {
            @Override
            public void onAccounts(List<Site> list) {
                refreshAccounts();
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(boolean unauthorized, boolean timeout) {
                // The spinner stops first in every case. Unauthorized takes priority over timeout,
                // and any other failure gets the accounts-specific message.
                refreshLayout.setRefreshing(false);
                if (unauthorized) {
                    AppDelegate.showErrorDialog(R.string.global_unauthorized_title, R.string.global_unauthorized_message, AccountsActivity.this);
                } else if (timeout) {
                    AppDelegate.showErrorDialog(R.string.global_timeout_title, R.string.global_timeout_message, AccountsActivity.this);
                } else {
                    AppDelegate.showErrorDialog(R.string.accounts_error_title, R.string.accounts_error_message, AccountsActivity.this);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back sends a new-task launcher intent to go to the home screen instead of finishing, so
        // this activity stays in its task.
        Intent backIntent = new Intent(Intent.ACTION_MAIN);
        backIntent.addCategory(Intent.CATEGORY_HOME);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(backIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standard_list);

        getActionBar().setDisplayShowHomeEnabled(false);

        refreshLayout = findViewById(R.id.standard_list_refreshControl);
        refreshLayout.setOnRefreshListener(this);
        listView = findViewById(R.id.standard_list_listview);
        // Nothing is fetched here. Rows come from the cache in onResume, and a network reload
        // happens only on a pull.
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        menu.findItem(R.id.menu_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Site account = (Site) accountAdapter.getItem(position);

        // Passes the site id and LoadLocations=true, the same pattern GatewaysActivity and
        // DevicesActivity read in onCreate to decide whether to fetch at once.
        Intent i = new Intent(this, LocationsActivity.class);
        i.putExtra("AccountID", account.id);
        i.putExtra("LoadLocations", true);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_info:
                Intent i = new Intent(this, AboutActivity.class);
                startActivity(i);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the stored account each time this list shows, including when coming back from
        // deeper screens.
        AppPrefs.setAccount(null);
        refreshAccounts();
    }
}
