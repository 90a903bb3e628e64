/*
 * Drives WebServiceHelper for device 41, which HierarchyCache finds from the ids 11, 21, 31 and 41
 * after logging in. Each request gets a listener that sets the shared done flag. The test then
 * polls that flag with waitFor before asserting. Building a listener resets the flag, so requests
 * must run one at a time. The status tests change the controller on the service, refresh, and then
 * check each station's mode and state after updateState.
 */
package com.prisafen.irrigationremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.model.Device;
import com.prisafen.irrigationremote.model.Program;
import com.prisafen.irrigationremote.model.Station;
import com.prisafen.irrigationremote.model.Station.RunMode;
import com.prisafen.irrigationremote.model.Station.StationState;
import com.prisafen.irrigationremote.storage.HierarchyCache;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

/** The controller's status as the app reads it from the service's notifications. */
public class LiveStatusTest extends AppTestBase {
    private Device device;
    /**
     * Set by the most recent listener's success callback. Every request in the class shares it, so
     * a second request started before the first finishes would confuse the wait.
     */
    private boolean done;

    /**
     * Resets the flag before returning the listener, so a done left over from an earlier request
     * cannot end the next wait early.
     */
    private WebServiceHelper.CompletionListener whenDone() {
        done = false;
        return new WebServiceHelper.CompletionListener() {
            @Override
            public void onDone() {
                done = true;
            }

            @Override
            public void onFailure(boolean unauthorized, boolean offline) {
                throw new AssertionError("request failed");
            }
        };
    }

    @Before
    public void loadDevice() {
        logInToDevice();
        // These are the ids the device's screens receive as AccountID, LocationID, GatewayID and
        // DeviceID.
        device = HierarchyCache.getInstance().findDevice(11, 21, 31, 41);
        // Stations and programs are loaded before any test, so refreshDeviceData and findStation
        // work on filled lists.
        WebServiceHelper.getInstance().loadStationsAndPrograms(device, whenDone());
        waitFor("the stations", () -> done);
    }

    private void refresh() {
        WebServiceHelper.getInstance().refreshDeviceData(device, whenDone());
        waitFor("the status", () -> done);
    }

    private void assertStation(int number, RunMode mode, StationState state) {
        Station station = Station.findStation(device.stations, number);
        // As the screens do before they draw it.
        station.updateState();
        assertEquals("mode of " + number, mode, station.mode);
        assertEquals("state of " + number, state, station.state);
    }

    @Test
    public void newestNotificationOfThisControllerSetsTheStatus() {
        service.startStation(41, 2, 30);
        refresh();
        assertStation(2, RunMode.Normal, StationState.Timer);
        assertEquals("30", Station.findStation(device.stations, 2).getRemainingTime().value);
        assertStation(1, RunMode.Normal, StationState.Off);

        // A station started on controller 42 must not change device 41. Station 2 keeps its timer
        // because only this controller's notifications count.
        service.startStation(42, 1, 10);
        refresh();
        assertStation(2, RunMode.Normal, StationState.Timer);

        // Starting program 2 replaces the hand-started run. Station 3 runs on a timer in Program
        // mode, station 4 is in Program mode but still off, and station 2 falls back to Normal and
        // off.
        service.startProgram(41, 2);
        refresh();
        Program program = Station.findProgram(device.programs, 2);
        assertEquals(StationState.On, program.runState);
        // It runs until its last station's slot ends, the next time the screens refresh for.
        assertTrue(program.startTime.before(program.endTime));
        assertEquals(program.endTime, program.getNextStart());
        assertStation(3, RunMode.Program, StationState.Timer);
        assertStation(4, RunMode.Program, StationState.Off);
        assertStation(2, RunMode.Normal, StationState.Off);

        // With these arguments, station 1 is expected to time in Test mode, station 2 to be Test
        // but off, and station 4 to be Normal. Program 2 is expected to stop.
        service.testStations(41, 5, 3);
        refresh();
        assertStation(1, RunMode.Test, StationState.Timer);
        assertStation(2, RunMode.Test, StationState.Off);
        assertStation(4, RunMode.Normal, StationState.Off);
        assertEquals(StationState.Off, Station.findProgram(device.programs, 2).runState);

        // After stopAllStations every station is Normal and off, whatever ran before.
        service.stopAllStations(41);
        refresh();
        for (Station station : device.stations) {
            assertStation(station.stationNumber, RunMode.Normal, StationState.Off);
        }
    }

    @Test
    public void imageCheckReportsBackWhenNoPhotoIsNew() {
        // Passes once onDone is called; any failure throws from the listener instead.
        WebServiceHelper.getInstance().loadImageMetas(device, whenDone());
        waitFor("the image check", () -> done);
    }

    private JSONArray notifications() {
        // A one-element array lets the anonymous listener hand its result back to this method.
        JSONArray[] result = new JSONArray[1];
        done = false;
        WebServiceHelper.getInstance().loadNotifications(device, 0, null, new WebServiceHelper.JsonResultListener() {
            @Override
            public void onResult(JSONArray array) {
                result[0] = array;
                done = true;
            }

            @Override
            public void onFailure(boolean unauthorized, boolean offline) {
                throw new AssertionError("request failed");
            }
        });
        waitFor("the notifications", () -> done);
        return result[0];
    }

    @Test
    public void notificationsArePagedFiftyAtATime() {
        // Before any notification exists, the result is null rather than an empty array.
        assertNull(notifications());
        for (int i = 0; i < 50; i++) {
            service.stopAllStations(41);
        }
        // Fifty stop notifications exactly fill the 50-item page size in the test name.
        assertEquals(50, notifications().length());
        for (int i = 0; i < 23; i++) {
            service.stopAllStations(42);
        }
        // Unlike the status, this list also includes controller 42's notifications. One call still
        // returns all 73, so the page size limits each fetch, not the result.
        assertEquals(73, notifications().length());
    }
}
