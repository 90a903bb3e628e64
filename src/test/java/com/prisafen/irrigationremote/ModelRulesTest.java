/*
 * Runs rule checks under Robolectric without the shared test base. It covers SectionedAdapter's
 * row mapping, ShiftedDate arithmetic, the remaining-time text, and station and program states
 * from their on, off and timer times. It also covers Device's next refresh interval, list parsing
 * that reuses objects by number, and the return-from-background hook. Most tests build objects
 * directly and call one method. The parsing test first resets ImageCache's static instance through
 * reflection.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.google.gson.internal.LinkedTreeMap;

import com.prisafen.irrigationremote.activities.LoginActivity;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Program;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Station.RunMode;
import com.prisafen.irrigationremote.model.Station.StationState;
import com.prisafen.irrigationremote.storage.ImageCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.sections.SectionedAdapter;
import app.ui.sections.ViewHolder;
import app.util.ShiftedDate;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Same as the three-argument form, with header rows turned off.
     */
    private static SectionedAdapter<ViewHolder> rows(boolean sectionTypes, Map<String, List<?>> sections) {
        return rows(sectionTypes, false, sections);
    }

    private static SectionedAdapter<ViewHolder> rows(boolean sectionTypes, boolean headers, Map<String, List<?>> sections) {
        // The view methods do nothing. Only the two flags vary, so the tests see the adapter's row
        // arithmetic alone.
        SectionedAdapter<ViewHolder> rows = new SectionedAdapter<ViewHolder>() {
            public ViewHolder createViewHolder(int p, int s, View v) { return null; }
            public View inflateView(int p, int s, View parent) { return null; }
            public void bindView(int p, int s, int item, ViewHolder h, View v) { }
            public boolean usesSectionTypes() { return sectionTypes; }
            public boolean isHeaderShown(int p, int s) { return headers; }
        };
        rows.setSections(sections);
        return rows;
    }

    @Test
    public void sectionedAdapterMapsRowsToSections() {
        // With null sections, setItems supplies a single flat list.
        SectionedAdapter<ViewHolder> plain = rows(false, null);
        plain.setItems(List.of("a", "b", "c"));
        assertEquals(3, plain.getCount());
        assertEquals(0, plain.getItemViewType(2));
        assertEquals(2, plain.getViewTypeCount());
        assertEquals("c", plain.getItem(2));
        // A row one past the end maps to item -1.
        assertEquals(-1, plain.getSectionPosition(3).item);

        // As the programs list: a stop row, then the programs, each section its own view type.
        Map<String, List<?>> sections = new LinkedTreeMap<>();
        // LinkedTreeMap iterates in insertion order, so Stop is section 0 even though Programs
        // sorts first by name.
        sections.put("Stop", List.of("Stop"));
        sections.put("Programs", List.of("p1", "p2"));
        SectionedAdapter<ViewHolder> typed = rows(true, sections);
        assertEquals(3, typed.getCount());
        assertEquals(0, typed.getItemViewType(0));
        assertEquals(1, typed.getItemViewType(2));
        // Row 2 is p2, section 1, item 1, because Stop takes row 0 and p1 row 1.
        assertEquals(1, typed.getSectionPosition(2).section);
        assertEquals(1, typed.getSectionPosition(2).item);
        assertEquals("p2", typed.getItem(2));
        // Two section types plus one more give 3, just as the flat list's one type gave 2.
        assertEquals(3, typed.getViewTypeCount());

        // With headers and one shared item type, every header row takes the one other type.
        SectionedAdapter<ViewHolder> headed = rows(false, true, sections);
        // Five rows: the Stop header, Stop, the Programs header, p1, p2. Row 2 is the Programs
        // header, and getItem returns the section name for it.
        assertEquals(5, headed.getCount());
        assertEquals("Programs", headed.getItem(2));
        assertEquals(1, headed.getItemViewType(2));
        assertEquals(0, headed.getItemViewType(4));
    }

    @Test
    public void shiftedDateShiftsCopiesAndCountsWholeSeconds() {
        ShiftedDate base = new ShiftedDate(new Date(0));
        assertEquals(3600000, base.plusHours(1).getTime());
        assertEquals(120000, base.plusMinutes(2).getTime());
        assertEquals(-3000, base.plusSeconds(-3).getTime());
        // The plus calls returned new dates; base itself still reads 0.
        assertEquals(0, base.getTime());
        // secondsSince compares whole seconds. From 1000 to 1999 ms is 999 ms but 0 seconds, while
        // 1999 to 2000 ms crosses a second boundary and gives 1.
        assertEquals(0, new ShiftedDate(new Date(1999)).secondsSince(new Date(1000)));
        assertEquals(1, new ShiftedDate(new Date(2000)).secondsSince(new Date(1999)));
        // Accepts a two-hour tolerance around 30 days of milliseconds.
        assertEquals(30 * 86400000L, System.currentTimeMillis() - ShiftedDate.daysAgo(30).getTime(), 7200000);
        ShiftedDate soon = new ShiftedDate().plusMinutes(1);
        assertTrue(soon.isAfterNow() && !soon.isBeforeNow() && soon.minusMinutes(2).isBeforeNow());
    }

    private static void assertRemaining(String expected, Integer seconds) {
        Station s = new Station();
        // A null seconds value leaves timerEnd unset.
        s.timerEnd = seconds == null ? null : new ShiftedDate().plusSeconds(seconds);
        assertEquals(expected, s.getRemainingTime().value + " " + s.getRemainingTime().unit);
    }

    @Test
    public void remainingTimeShowsMinutesUpTo60ThenHours() {
        // Fixes the locale so the unit words and decimal point match these strings.
        Locale.setDefault(Locale.US);
        assertRemaining("1 Minute", null);
        // With no timer or a timer already ended, the text still shows 1 Minute, never 0.
        assertRemaining("1 Minute", -120);
        // Each offset is 2 seconds short of the whole value. For example, 45*60-2 seconds still
        // shows 45 Minutes, so the partial minute is not dropped. Exactly 60 minutes still shows
        // minutes; 61 switches to hours.
        assertRemaining("45 Minutes", 45 * 60 - 2);
        assertRemaining("60 Minutes", 60 * 60 - 2);
        assertRemaining("1 Hour", 61 * 60 - 2);
        assertRemaining("1.5 Hours", 90 * 60 - 2);
    }

    private static Station station(ShiftedDate on, ShiftedDate off) {
        Station s = new Station();
        s.onTime = on;
        s.offTime = off;
        return s;
    }

    private static StationState updated(Station s) {
        s.updateState();
        return s.state;
    }

    @Test
    public void stateFollowsTheScheduleWindow() {
        ShiftedDate now = new ShiftedDate();
        Station s = station(now.minusMinutes(5), now.plusMinutes(5));
        // Inside the on-off window the state is Timer, and timerEnd is taken from offTime.
        assertEquals(StationState.Timer, updated(s));
        assertEquals(s.offTime, s.timerEnd);
        s = station(now.minusMinutes(10), now.minusMinutes(5));
        assertEquals(StationState.Off, updated(s));
        // A later timerEnd keeps a station Timer even after its window has closed.
        s.timerEnd = now.plusMinutes(3);
        assertEquals(StationState.Timer, updated(s));
        // With no off time, an on time in the past means On and one in the future means Off.
        assertEquals(StationState.On, updated(station(now.minusMinutes(1), null)));
        assertEquals(StationState.Off, updated(station(now.plusMinutes(1), null)));

        // getState is checked without updateState. An off time 5 minutes ahead of an even later on
        // time gives Off, one half a second ahead gives On, and a window wholly in the future
        // gives On.
        assertEquals(StationState.Off, station(now.plusMinutes(10), now.plusMinutes(5)).getState());
        assertEquals(StationState.On, station(now.plusMinutes(10), now.plusMillis(500)).getState());
        assertEquals(StationState.On, station(now.plusMinutes(5), now.plusMinutes(10)).getState());

        s = station(now.minusMinutes(1), null);
        s.mode = RunMode.Program;
        // Both state and mode must agree. Once onTime is cleared, the station matches Off and
        // Normal even though its mode is still Program.
        assertTrue(s.matchesState(StationState.On, RunMode.Program));
        assertFalse(s.matchesState(StationState.On, RunMode.Normal));
        s.onTime = null;
        assertTrue(s.matchesState(StationState.Off, RunMode.Normal));

        // A timer that began after its anchor, with no off time yet, is on.
        s = station(now.minusMinutes(1), null);
        s.state = StationState.Timer;
        s.timerAnchor = now.minusMinutes(2);
        assertEquals(StationState.On, s.getState());

        Program p = new Program();
        p.startTime = now.minusMinutes(1);
        p.endTime = now.plusMinutes(5);
        // A program is On between startTime and endTime, and Off once endTime has passed.
        p.updateState();
        assertEquals(StationState.On, p.runState);
        p.endTime = now.minusSeconds(1);
        p.updateState();
        assertEquals(StationState.Off, p.runState);
    }

    /**
     * Durations are checked as a range because time passes between building the dates and calling
     * getNextInterval.
     */
    private static void assertInterval(long min, long max, Station station, Device d) {
        Device.Interval i = d.getNextInterval();
        assertTrue(i.durationMillis >= min && i.durationMillis <= max);
        assertSame(station, i.station);
    }

    @Test
    public void nextIntervalIsTheEarliestEventCappedAtFiveMinutes() {
        ShiftedDate now = new ShiftedDate();
        Device d = new Device();
        // With nothing scheduled, the interval is the five-minute cap of 300000 ms and names no
        // station.
        assertInterval(300000, 300000, null, d);
        Station timer = new Station();
        timer.state = StationState.Timer;
        timer.timerEnd = now.plusMinutes(2);
        d.stations = List.of(timer);
        // A timer ending in 2 minutes gives about 120000 ms. The 5 seconds of slack cover the
        // test's own run time.
        assertInterval(115000, 120000, timer, d);
        timer.timerEnd = now.plusMinutes(10);
        // A timer 10 minutes away is beyond the cap, so the cap applies and no station is named.
        assertInterval(300000, 300000, null, d);
        timer.timerEnd = now.minusMinutes(1);
        // A timer already ended gives 0, not a negative duration.
        assertInterval(0, 0, timer, d);

        Program p = new Program();
        p.startTime = now.plusMinutes(2);
        d.stations = null;
        d.programs = List.of(p);
        // A program starting in 2 minutes also shortens the interval, but the interval names no
        // station. A null station list is accepted.
        assertInterval(115000, 120000, null, d);
    }

    @Test
    public void parsingKeepsActiveEntriesAndReusesObjectsByNumber() throws Exception {
        // Resets the ImageCache singleton through reflection, so parsing below starts with a new
        // instance.
        ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
        ImageCache.getInstance().filterByUserName("x");
        Device d = new Device();
        // org.json accepts the unquoted keys and single-quoted strings. Inactive station 2 is
        // dropped.
        Station.parseStations(d, new JSONArray("[{StationNumber:200,Description:'Lawn',IsActive:true},"
                + "{StationNumber:2,IsActive:false}]"));
        assertEquals(1, d.stations.size());
        Station lawn = d.stations.get(0);
        // Parsing station 200 again updates the existing object in place, so references held
        // elsewhere stay current.
        Station.parseStations(d, new JSONArray("[{StationNumber:200,Description:'Front',IsActive:true}]"));
        assertSame(lawn, d.stations.get(0));
        assertEquals("Front", lawn.description);

        // A station turned on with no duration given stays on.
        d.id = 41;
        // The Value field is itself JSON text for controller 41 and station 200.
        JSONObject on = new JSONObject().put("ValueType", "IrrigationStationOnOffNotification")
                .put("TimeStamp", "2026-01-01T08:00:00")
                .put("Value", "{ControllerId:41,StationNumber:200,OnOrOff:true}");
        // d.id was set to 41 so the notification's ControllerId matches this device. With no
        // duration, the station is expected to stay On.
        Station.applyNotifications(d, 0, 0L, new JSONArray().put(on));
        assertEquals(StationState.On, lawn.getState());

        // Program 4 has no IsActive and is dropped.
        Program.parseList(d, new JSONArray("[{ProgramNumber:3,IsActive:true,StationNumbers:[1,2]},{ProgramNumber:4}]"));
        assertEquals(1, d.programs.size());
        Program a = d.programs.get(0);
        Program.parseList(d, new JSONArray("[{ProgramNumber:3,Description:'B',IsActive:true,StationNumbers:[2]}]"));
        assertSame(a, d.programs.get(0));
        assertEquals("B", a.description);
        // Station numbers are replaced, not merged: [1,2] becomes [2].
        assertEquals(List.of(2), a.stationNumbers);
    }

    /** Counts the app's returns from the background. */
    public static class CountingApp extends AppDelegate {
        int returns;

        @Override
        public void onReturnFromBackground() {
            returns++;
        }
    }

    @Test
    @Config(application = CountingApp.class)
    public void returnFromBackgroundIsSeenWhenStateIsSavedAfterStop() {
        CountingApp app = (CountingApp) RuntimeEnvironment.getApplication();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // Read after setup, so only a return caused by the calls below is counted.
        int returns = app.returns;
        // As newer platforms order it: the stopped callback, then the save-state callback.
        login.pause().stop().saveInstanceState(new Bundle()).restart().resume();
        // Exactly one return is expected for the whole stop, save, restart cycle.
        assertEquals(returns + 1, app.returns);
    }
}
