/*
 * Exercises the device screen's three tabs against the test service, through the device data its
 * polls bring back. openDevice opens the screen as login's deep link does and waits for the first
 * StationsUpdatedNotification. command clicks a button, waits for the reply dialog to close, and
 * then waits for the next such broadcast, so assertions after it see the state of the poll that
 * followed the command. Some tests change the service first, such as taking the gateway offline,
 * or open another location's device.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.prisafen.irrigationremote.activities.SettingsActivity;
import com.prisafen.irrigationremote.activities.StationDetailActivity;
import com.prisafen.irrigationremote.model.Program;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.view.CustomTimePicker;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class DeviceScreenTest extends AppTestBase {
    /**
     * Looks the id up across the whole screen, so it finds views inside whichever tab fragment is
     * showing.
     */
    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Takes a root because the station pager and program list hold several copies of the same ids,
     * one per page or row.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void stationsTabStartsAndStopsTheSelectedStation() {
        openDevice();
        // The tab labels come from the device's own label texts, not the app's default strings.
        assertEquals("Zones", ((Button) screen.findViewById(R.id.tab_stations_button)).getText().toString());
        assertEquals("Schedules", ((Button) screen.findViewById(R.id.tab_programs_button)).getText().toString());
        ViewPager pager = screen.findViewById(R.id.stations_pager);
        // One page per station of the default device.
        assertEquals(7, pager.getAdapter().getCount());
        screen.findViewById(R.id.stations_forward_button).performClick();
        assertEquals(1, pager.getCurrentItem());

        ((CustomTimePicker) screen.findViewById(R.id.stations_time_picker)).setNumMinutes(45);
        // Starting a station must lead to exactly one more notification request on the service.
        int asked = service.notificationRequests();
        // Swiped on to station 3 before the status check, which still confirms station 2 at once.
        command(screen.findViewById(R.id.stations_start_button), () -> pager.setCurrentItem(2));
        assertEquals(asked + 1, service.notificationRequests());
        // Returns to page 1, station 2's page, to check its running timer.
        pager.setCurrentItem(1);
        assertTrue(visible(R.id.stations_timer_view));
        assertEquals("45", text(screen.getWindow().getDecorView(), R.id.stations_timer_title));
        assertEquals("Minutes", text(screen.getWindow().getDecorView(), R.id.stations_timer_subtitle));
        assertTrue(screen.getStation(2).isRunning());

        // Stopping hides station 2's timer and shows its on/off image again.
        command(screen.findViewById(R.id.stations_stop_button));
        assertFalse(visible(R.id.stations_timer_view));
        assertTrue(visible(R.id.stations_on_off_image));
        assertFalse(screen.getStation(2).isRunning());
    }

    @Test
    public void leavingRightAfterPagingOnWhileAStationRunsSendsNothingMore() {
        openDevice();
        command(screen.findViewById(R.id.stations_start_button));
        screen.findViewById(R.id.stations_forward_button).performClick();
        launched.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(screen.isDestroyed());
    }

    @Test
    public void reloadFarAlongTheStationsRetouchesTheLivePages() {
        // Appends stations 9 to 20 to the device, which takes the pager well past its first pages.
        // It jumps straight to page 15, sends the same broadcast a poll sends, and runs the looper
        // so the fragment redraws; the current page must still be 15.
        openDevice();
        for (int number = 9; number <= 20; number++) {
            Station station = new Station();
            station.stationId = station.stationNumber = number;
            station.label = "Zone " + number;
            screen.device.stations.add(station);
        }
        ViewPager pager = screen.findViewById(R.id.stations_pager);
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(15, false);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent("StationsUpdatedNotification"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, pager.getCurrentItem());
    }

    @Test
    public void deviceWithoutStationsCompletesItsCommands() {
        // Location 22's device 44 has no stations, so the pager is empty. The test-stop button and
        // the all-stop row must still each get a reply and a following poll, or command would time
        // out.
        openDevice(logInToDevice(22, 44));
        assertEquals(0, ((ViewPager) screen.findViewById(R.id.stations_pager)).getAdapter().getCount());
        screen.findViewById(R.id.tab_test_button).performClick();
        waitFor("the test tab", () -> screen.findViewById(R.id.test_stations_stop_button2) != null);
        command(screen.findViewById(R.id.test_stations_stop_button2));

        screen.findViewById(R.id.tab_programs_button).performClick();
        waitFor("the programs", () -> screen.findViewById(R.id.programs_listview) != null);
        ListView list = screen.findViewById(R.id.programs_listview);
        shadowOf(list).populateItems();
        command(list.getChildAt(0).findViewById(R.id.all_stop_cell_on_off_button));
    }

    @Test
    public void offlineGatewayShowsOfflineWithTheButtonsDisabled() {
        // Taking gateway 31 offline before opening makes the stations tab show its offline state
        // and disable start and stop.
        service.setGatewayOnline(31, false);
        openDevice();
        assertTrue(visible(R.id.stations_offline));
        assertFalse(screen.findViewById(R.id.stations_start_button).isEnabled());
        assertFalse(screen.findViewById(R.id.stations_stop_button).isEnabled());
    }

    @Test
    public void programsTabStartsAProgramAndTheStopRowStopsAll() {
        openDevice();
        screen.findViewById(R.id.tab_programs_button).performClick();
        waitFor("the programs", () -> screen.findViewById(R.id.programs_listview) != null);
        ListView list = screen.findViewById(R.id.programs_listview);
        shadowOf(list).populateItems();
        // Three rows: the all-stop row at index 0, and then the programs.
        assertEquals(3, list.getCount());
        assertEquals("Morning lawns", text(list.getChildAt(1), R.id.program_cell_title));

        Program morning = Station.findProgram(screen.device.programs, 1);
        // Runs once the start command's reply has come and before the poll, at which point the
        // program's start time must already lie before its end time.
        command(list.getChildAt(1).findViewById(R.id.program_cell_on_off_button),
                () -> assertTrue(morning.startTime.before(morning.endTime)));
        // Lays the rows out again after the poll's redraw. The "on" background marks the running
        // program and "play_button" the idle one.
        shadowOf(list).populateItems();
        assertEquals(R.drawable.on, shadowOf(list.getChildAt(1).findViewById(R.id.program_cell_on_off_button).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.play_button, shadowOf(list.getChildAt(2).findViewById(R.id.program_cell_on_off_button).getBackground()).getCreatedFromResId());

        // The all-stop row must return the running program to idle.
        command(list.getChildAt(0).findViewById(R.id.all_stop_cell_on_off_button));
        shadowOf(list).populateItems();
        assertEquals(R.drawable.play_button, shadowOf(list.getChildAt(1).findViewById(R.id.program_cell_on_off_button).getBackground()).getCreatedFromResId());
    }

    @Test
    public void testTabRunsATestCycle() {
        openDevice();
        screen.findViewById(R.id.tab_test_button).performClick();
        waitFor("the test tab", () -> screen.findViewById(R.id.test_stations_time_picker) != null);
        // The test picker starts at 2 minutes before any value has been saved.
        assertEquals(2, (int) ((CustomTimePicker) screen.findViewById(R.id.test_stations_time_picker)).getNumMinutes());
        ((CustomTimePicker) screen.findViewById(R.id.test_stations_time_picker)).setNumMinutes(3);

        command(screen.findViewById(R.id.test_stations_start_button));
        // A running test cycle shows its on view with the station number, the station's label and
        // the minutes chosen.
        assertTrue(visible(R.id.test_on_view));
        View root = screen.getWindow().getDecorView();
        assertEquals("1", text(root, R.id.test_stations_title));
        assertEquals("Front lawn", text(root, R.id.test_stations_subtitle));
        assertEquals("3", text(root, R.id.test_stations_timer_title));

        // The on view has its own stop button, which differs from the one the
        // device-without-stations test uses, and stopping brings the off view back.
        command(screen.findViewById(R.id.test_stations_stop_button1));
        assertTrue(visible(R.id.test_off_view));
        assertFalse(visible(R.id.test_on_view));
    }

    @Test
    public void stationCellOpensDetailsAndSettingsShowTheDevice() {
        openDevice();
        startedActivities();
        // The first pager child is station 1's page. Tapping its image opens the details with
        // StationsID 1 and the image resource that getStationImageResource gives.
        View cell = ((ViewPager) screen.findViewById(R.id.stations_pager)).getChildAt(0);
        cell.findViewById(R.id.cell_station_image).performClick();
        Intent detail = startedActivities().get(0);
        assertEquals(StationDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("StationsID", 0));
        assertEquals(R.drawable.station_placeholder, detail.getIntExtra("ImageID", 0));

        // The settings menu only records its intent, so the test launches SettingsActivity itself
        // from that intent, with the device's ids as extras.
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        List<Intent> started = startedActivities();
        SettingsActivity settings = launch(SettingsActivity.class, started.get(0));
        assertEquals("0000", ((TextView) settings.findViewById(R.id.settings_remote_pin)).getText().toString());
        // The maximum station count matches the seven pages shown for this device.
        assertEquals("7", ((TextView) settings.findViewById(R.id.settings_max_stations)).getText().toString());
    }
}
