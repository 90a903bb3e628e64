/*
 * Checks each level of the browser, from sites down to a controller, by launching every list
 * screen with the extras the screen above would give it. A screen counts as loaded once its swipe
 * refresh control stops refreshing, after which its rows are laid out and read as
 * "title|subtitle". A tap is checked through the intent it starts, not by opening the next screen.
 * Deeper tests first open the screens above in order, after logging in.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.prisafen.irrigationremote.activities.AccountsActivity;
import com.prisafen.irrigationremote.activities.DevicesActivity;
import com.prisafen.irrigationremote.activities.GatewaysActivity;
import com.prisafen.irrigationremote.activities.LocationsActivity;
import com.prisafen.irrigationremote.activities.TabActivity;
import com.prisafen.irrigationremote.storage.HierarchyCache;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The browser from sites down to a controller, each screen as the one above opens it. */
public class BrowseTest extends AppTestBase {

    /**
     * Fills the keys in order, so intent(X, 11, 21) carries AccountID 11 and LocationID 21, and
     * intent(X) carries none; a fourth id would index past the keys and throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Intent intent(Class<?> type, int... ids) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        String[] keys = {"AccountID", "LocationID", "GatewayID"};
        for (int k = 0; k < ids.length; k++) {
            i.putExtra(keys[k], ids[k]);
        }
        return i;
    }

    /** Launches the list screen and waits until its load has ended. */
    private static ListView list(Activity activity) {
        // A screen still refreshing has not finished its load, so rows read earlier could be empty
        // or old.
        SwipeRefreshLayout refresh = activity.findViewById(R.id.standard_list_refreshControl);
        waitFor("the list", () -> !refresh.isRefreshing());
        ListView list = activity.findViewById(R.id.standard_list_listview);
        // Lays out the adapter's rows as list children; without it getChildCount stays 0 and
        // rows() returns nothing.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * One entry per laid-out row; a subtitle can span lines, as location addresses do.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.standard_cell_title)).getText()
                    + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.standard_cell_subtitle)).getText());
        }
        return rows;
    }

    /** Taps the row and gives the screen it opened. */
    private static Intent tap(ListView list, int row) {
        // Drains earlier starts so the start awaited next is the tap's own.
        startedActivities();
        shadowOf(list).performItemClick(row);
        return awaitStarted("the next screen").get(0);
    }

    private static void logInFirst() {
        logIn(EMAIL, PASSWORD);
        // Login has finished once it starts any screen; each check drains the record, so any start
        // ends the wait.
        waitFor("login", () -> !startedActivities().isEmpty());
    }

    private static ListView openLocations() {
        logInFirst();
        // LoadLocations makes the screen fetch site 11's locations.
        return list(launch(LocationsActivity.class, intent(LocationsActivity.class, 11).putExtra("LoadLocations", true)));
    }

    private static ListView openGateways() {
        openLocations();
        return list(launch(GatewaysActivity.class, intent(GatewaysActivity.class, 11, 21).putExtra("LoadGateways", true)));
    }

    @Test
    public void accountsListShowsRefreshesAndOpensASite() {
        logInFirst();
        AccountsActivity accounts = launch(AccountsActivity.class, intent(AccountsActivity.class));
        ListView list = list(accounts);
        assertEquals(List.of("Riverside Park|City parks department", "Main Street Office|Office grounds"), rows(list));

        // Spoils the cached name and marks the control as refreshing before onRefresh, so list()
        // waits for the reload, and the first row only reads right again if the refresh fetched
        // the sites anew.
        HierarchyCache.getInstance().sites.get(0).name = "stale";
        ((SwipeRefreshLayout) accounts.findViewById(R.id.standard_list_refreshControl)).setRefreshing(true);
        accounts.onRefresh();
        list = list(accounts);
        assertEquals("Riverside Park|City parks department", rows(list).get(0));

        Intent next = tap(list, 0);
        assertEquals(LocationsActivity.class.getName(), next.getComponent().getClassName());
        // The site's id goes on as AccountID, along with the flag that makes the next screen load.
        assertEquals(11, next.getIntExtra("AccountID", 0));
        assertTrue(next.getBooleanExtra("LoadLocations", false));
    }

    @Test
    public void locationsListShowsAddressesAndOpensTheControllers() {
        ListView list = openLocations();
        assertEquals(List.of("North Field|OR, USA\nSports fields", "South Lot|OR, USA\nParking"), rows(list));

        // One gateway: its controllers open at once, and load there.
        Intent next = tap(list, 0);
        assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(31, next.getIntExtra("GatewayID", 0));
        assertTrue(next.getBooleanExtra("LoadDevice", false));
    }

    @Test
    public void gatewaysListOpensItsControllers() {
        ListView list = openGateways();
        assertEquals(List.of("Pump House Gateway|Beside the pump house"), rows(list));

        Intent next = tap(list, 0);
        assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(31, next.getIntExtra("GatewayID", 0));
    }

    @Test
    public void devicesListShowsKnownTypesAndOpensTheDevice() {
        openGateways();
        // The controllers of gateway 31 at location 21 of site 11, loaded on open.
        ListView list = list(launch(DevicesActivity.class, intent(DevicesActivity.class, 11, 21, 31).putExtra("LoadDevice", true)));
        assertEquals(List.of("Field Controller|Fields and borders", "Border Controller|Street borders"), rows(list));

        // Row 1 is the second controller, so the device screen must open with its id, 42.
        Intent next = tap(list, 1);
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(42, next.getIntExtra("DeviceID", 0));
    }
}
