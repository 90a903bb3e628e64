/*
 * Models one irrigation station of a device and turns server JSON into its schedule state.
 * parseStations rebuilds device.stations from a JSON array, reusing existing Station objects
 * matched by number and keeping only active ones, then arranges image loading through the image
 * cache or the web service helper. applyNotifications takes the newest notification for this
 * controller, clears every station and program, and writes on and off times for the stations it
 * names. updateState then derives each station's cached state from those times. getState,
 * getNextEvent and getRemainingTime read the same onTime, offTime, timerEnd and timerAnchor fields
 * for display, and parseTimeStamp shares one lazily created date format across all calls.
 */
package com.prisafen.irrigationremote.model;

import android.graphics.Bitmap;

import com.prisafen.irrigationremote.api.WebServiceHelper;
import com.prisafen.irrigationremote.util.JsonUtils;
import com.prisafen.irrigationremote.storage.ImageCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import app.util.ShiftedDate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are public and are written directly by the static parsers and the notification handler;
 * within this class only updateState assigns state, so state can lag behind the times until
 * updateState runs again.
 */
public class Station {
    public Integer stationId;
    public Integer deviceId;
    public Integer siteId;
    public Integer locationId;
    public Integer controllerId;
    public String description;
    public Integer stationNumber;
    public boolean isActive;
    public Integer imageId;
    public String label;
    /**
     * onTime and offTime bound the scheduled run window; a null offTime means no known end.
     */
    public ShiftedDate onTime;
    public ShiftedDate offTime;
    /**
     * Set by updateState to offTime while a window is in progress, and cleared by clearSchedule.
     */
    public ShiftedDate timerEnd;
    /**
     * Only read here, by getState, as the instant after which onTime or offTime counts as a newer
     * event.
     */
    public ShiftedDate timerAnchor;
    public boolean forcedOn;
    public Bitmap image;
    /**
     * Created on the first parseTimeStamp call and reused by every later call.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * siteId, locationId, controllerId and imageId stay null until parseStations fills them from
     * the device and JSON.
     */
    public Station() {
        stationId = 0;
        deviceId = 0;
        stationNumber = 0;
        isActive = false;
        forcedOn = false;
        image = null;
    }

    public enum StationState {
        Off,
        On,
        Timer,
        Offline,
        Unknown
    }

    public enum RunMode {
        Normal,
        Test,
        Program
    }
    /**
     * clearSchedule puts mode back to Normal; Test and Program are set only by applyNotifications.
     */
    public RunMode mode = RunMode.Normal;
    /**
     * Stays Unknown until updateState runs for the first time.
     */
    public StationState state = StationState.Unknown;
    /**
     * Display strings for getRemainingTime. As an inner class it needs a Station instance, so it
     * is built only inside that method.
     */
    public class RemainingTime {
        public String value;
        public String unit;
        public RemainingTime(String v, String u) {
            value = v;
            unit = u;
        }
    }

    /**
     * The notification's Value field holds JSON as text, so it is parsed a second time. The inner
     * object is returned only when its ControllerId equals device.id; Integer.equals never matches
     * a null device.id, so such devices get null here.
     */
    public static JSONObject findControllerNotification(Device device, JSONObject notification) {
        String notificationValue = JsonUtils.optString(notification,"Value");
        if (notificationValue != null) {
            JSONObject parsedValue = JsonUtils.parseObject(notificationValue);
            if (parsedValue != null) {
                Integer valueControllerId = JsonUtils.optInt(parsedValue, "ControllerId");
                if (valueControllerId != null && valueControllerId.equals(device.id)) {
                    return parsedValue;
                }
            }
        }
        return null;
    }

    /**
     * Matches on displayNumber, returns the first hit, and gives null for a null or empty list or
     * a null number.
     */
    public static Program findProgram(List<Program> programs, Integer programNumber) {
        if (programs != null && programNumber != null && programs.size() > 0) {
            return programs.stream()
                    .filter(program -> program.displayNumber.equals(programNumber))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * Either list may be null and is then skipped. Every notification branch calls this first, so
     * the applied notification starts from a blank schedule.
     */
    public static void resetAll(List<Station> stations, List<Program> programs) {
        if (stations != null) {
            for (Station station : stations) {
                station.clearSchedule();
            }
        }
        if (programs != null) {
            for (Program program : programs) {
                program.reset();
            }
        }
    }

    /**
     * Converts "H:M:S" into total seconds. For example, "01:02:03" gives 3600 + 120 + 3 = 3723.
     * Any value without exactly three colon-separated parts returns 0, and a missing one null. A
     * part that is not numeric throws NumberFormatException.
     */
    private static Integer parseDuration(JSONObject jsonObject, String key) {
        String timeString = JsonUtils.optString(jsonObject, key);
        if (timeString == null) {
            return null;
        }
        String[] components = timeString.split(":");

        if (components.length == 3) {
            Integer hours = Integer.valueOf(components[0]);
            Integer minutes = Integer.valueOf(components[1]);
            Integer seconds = Integer.valueOf(components[2]);

            return seconds + (minutes * 60) + (hours * 60 * 60);
        }
        return 0;
    }

    /**
     * Existing Station objects are reused, so fields this method never sets, such as image, state
     * and the times, survive a refresh. Inactive stations are left out of the returned list, and
     * because device.stations is replaced by it they drop off the device. stationsJson must be
     * non-null, since its length is read straight away.
     */
    public static List<Station> parseStations(Device device, JSONArray stationsJson) {
        boolean needImages = false;
        List<Station> stations = new ArrayList<Station>();
        for (int i = 0; i < stationsJson.length(); i++) {
            JSONObject stationJson = JsonUtils.getJSONObjectAt(stationsJson, i);
            Station parsed = null;
            boolean isNew = false;

            if (stationJson != null) {
                // The lookup key comes from StationNumber but is compared against stationId, so
                // after parsing both fields hold the same number.
                Integer id = JsonUtils.optInt(stationJson, "StationNumber");

                if (device.stations != null) {
                    parsed = device.stations.stream()
                            .filter(station -> Objects.equals(station.stationId, id))
                            .findFirst()
                            .orElse(null);
                }

                if (parsed == null) {
                    parsed = new Station();
                    isNew = true;
                }

                parsed.stationId = id;
                parsed.deviceId = device.id;
                parsed.controllerId = device.controllerId;
                parsed.siteId = device.siteId;
                parsed.locationId = device.locationId;
                // Read before the cache checks below, which may overwrite it with -1.
                parsed.imageId = JsonUtils.optInt(stationJson, "ImageId");
                parsed.description = JsonUtils.optString(stationJson, "Description");
                parsed.label = JsonUtils.optString(stationJson, "Description");
                parsed.stationNumber = JsonUtils.optInt(stationJson, "StationNumber");
                parsed.isActive = JsonUtils.optBoolean(stationJson, "IsActive");

                // Only active stations reach the image handling and the result list.
                if (parsed.isActive) {
                    ImageCache cache = ImageCache.getInstance();
                    // A station with a permanent cached image gets it uploaded only on its first
                    // parse; a successful upload marks imageId as -1, and a failed one leaves the
                    // server value.
                    if (cache.isPermanent(parsed)) {
                        if (isNew) {
                            if (cache.uploadImage(parsed)) {
                                parsed.imageId = -1;
                            }
                        }
                    } else {
                        // Without a server image id the temporary local image is dropped; with
                        // one, metadata must be fetched.
                        if (parsed.imageId == null) {
                            cache.discardTemporaryImage(parsed);
                        } else {
                            needImages = true;
                        }
                    }

                    stations.add(parsed);
                }
            }
        }
        device.stations = stations;

        // One metadata request covers the whole device, however many stations need images.
        if (needImages) {
            WebServiceHelper.getInstance().loadImageMetas(device, null);
        }
        return stations;
    }

    /**
     * Matches on stationNumber, not stationId, and returns the first hit, or null for a null or
     * empty list or a null number.
     */
    public static Station findStation(List<Station> stations, Integer stationNumber) {
        if (stations != null && stationNumber != null && stations.size() > 0) {
            return stations.stream()
                    .filter(station -> station.stationNumber.equals(stationNumber))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * Parses local wall-clock text with no zone, then shifts it by UTCOffset whole hours and adds
     * millis. For example, an offset of -5 subtracts five hours and +3 adds three. Unparseable
     * text gives null because the ParseException is swallowed, and a missing field also gives
     * null.
     */
    public static ShiftedDate parseTimeStamp(JSONObject event, String dateStampField, Integer UTCOffset, Long millis) {
        ShiftedDate retDate = null;

        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }

        String dateString = JsonUtils.optString(event, dateStampField);
        if (dateString != null) {
            try {
                retDate = new ShiftedDate(dateFormat.parse(dateString));
            } catch (ParseException e) {

            }
            if (retDate != null && UTCOffset != null) {
                // The sign picks the direction, so minusHours and plusHours are always given the
                // magnitude.
                if (UTCOffset < 0) {
                    retDate = retDate.minusHours(Math.abs(UTCOffset));
                } else {
                    retDate = retDate.plusHours(Math.abs(UTCOffset));
                }
            }
            if (retDate != null && millis != null) {
                // millis is narrowed with intValue before being added.
                retDate = retDate.plusMillis(millis.intValue());
            }
        }

        return retDate;
    }

    /**
     * ValueType is matched against these case-insensitively.
     */
    private static final String NOTIFICATION_ALL_OFF = "IrrigationControllerAllOffNotification";
    private static final String NOTIFICATION_STATION_ON = "IrrigationStationOnOffNotification";
    private static final String NOTIFICATION_PROGRAM_ON = "IrrigationProgramStartStopNotification";
    private static final String NOTIFICATION_STATION_TEST = "IrrigationTestStationsNotification";

    /**
     * Applies only the newest notification that matches this device. The array is sorted newest
     * first, and the loop stops after the first entry that passes the controller check. Each
     * recognised type begins with resetAll, so the last known command replaces any earlier
     * schedule. Nothing is done unless the device has an id and at least one station.
     */
    public static void applyNotifications(Device device, Integer UTCOffset, Long millis, JSONArray notifications) {
        if (device.id != null && device.stations != null && device.stations.size() > 0) {
            boolean applied = false;
            // Only the order matters here, so timestamps are parsed without offset or millis;
            // comparing d2 to d1 puts the newest entry first.
            JSONArray sortedNotifications = JsonUtils.sortArray(notifications, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    ShiftedDate d1 = parseTimeStamp((JSONObject) o1, "TimeStamp", null, null);
                    ShiftedDate d2 = parseTimeStamp((JSONObject) o2, "TimeStamp", null, null);
                    return d2.compareTo(d1);
                }
            });

            // Entries for other controllers fail findControllerNotification, leave applied false,
            // and the loop moves on to the next older one.
            for (int i = 0; i < sortedNotifications.length() && !applied; i++) {
                JSONObject note = JsonUtils.getJSONObjectAt(sortedNotifications, i);
                if (note != null) {
                    String valueType = JsonUtils.optString(note, "ValueType");

                    if (valueType != null) {
                        if (valueType.equalsIgnoreCase(NOTIFICATION_ALL_OFF)) {
                            JSONObject notificationValue = findControllerNotification(device, note);
                            if (notificationValue != null) {
                                // Everything off
                                resetAll(device.stations, device.programs);
                                applied = true;
                            }
                        } else if (valueType.equalsIgnoreCase(NOTIFICATION_STATION_ON)) {
                            JSONObject notificationValue = findControllerNotification(device, note);
                            if (notificationValue != null) {
                                // Station on
                                resetAll(device.stations, device.programs);
                                // When OnOrOff is false or missing, the reset alone is the result:
                                // every station stays cleared and off.
                                Boolean onOff = JsonUtils.optBoolean(notificationValue, "OnOrOff");

                                if (onOff != null && onOff) {
                                    Integer stationNumber = JsonUtils.optInt(notificationValue, "StationNumber");

                                    Station station = findStation(device.stations, stationNumber);
                                    if (station != null) {
                                        ShiftedDate timeStamp = parseTimeStamp(note, "TimeStamp", UTCOffset, millis);
                                        if (timeStamp != null) {
                                            station.onTime = timeStamp;
                                            // For example, a Duration of "00:10:00" is 600
                                            // seconds, so offTime is ten minutes after onTime.
                                            // With no Duration offTime stays null, and updateState
                                            // reports On once onTime has passed.
                                            Integer duration = parseDuration(notificationValue, "Duration");

                                            if (duration != null) {
                                                station.offTime = timeStamp.plusSeconds(duration);
                                            }
                                            station.updateState();
                                        }
                                    }
                                }
                                applied = true;
                            }
                        } else if (valueType.equalsIgnoreCase(NOTIFICATION_PROGRAM_ON)) {
                            JSONObject notificationValue = findControllerNotification(device, note);

                            if (notificationValue != null) {
                                // Program on
                                resetAll(device.stations, device.programs);
                                Boolean startStop = JsonUtils.optBoolean(notificationValue, "StartOrStop");

                                // A stop, or a missing flag, leaves the device as resetAll cleared
                                // it.
                                if (startStop != null && startStop) {
                                    Integer programNumber = JsonUtils.optInt(notificationValue, "ProgramNumber");

                                    Program program = findProgram(device.programs, programNumber);
                                    if (program != null) {
                                        List<Integer> stationNumbers = program.stationNumbers;
                                        if (stationNumbers != null && stationNumbers.size() > 0) {
                                            // The program start comes from WhenForcedOn, not from
                                            // the notification's TimeStamp.
                                            ShiftedDate timeStamp = parseTimeStamp(note, "WhenForcedOn", UTCOffset, millis);

                                            if (timeStamp != null) {
                                                program.startTime = timeStamp;
                                                // Each station in the program gets a slot of
                                                // device.testProgramDuration * 60 seconds, back to
                                                // back. For example, 5 gives 300 s slots. Starting
                                                // at 10:00, stations run 10:00–10:05, then
                                                // 10:05–10:10.
                                                Integer onTimeDelta = device.testProgramDuration * 60;
                                                for (Integer number : program.stationNumbers) {
                                                    // A station number that has no matching station is
                                                    // skipped without using up a slot, because timeStamp
                                                    // advances only for stations that are found.
                                                    Station station = Station.findStation(device.stations, number);
                                                    if (station != null) {
                                                        station.mode = RunMode.Program;
                                                        station.onTime = timeStamp;
                                                        timeStamp = timeStamp.plusSeconds(onTimeDelta);
                                                        station.offTime = timeStamp;

                                                        station.updateState();
                                                    }
                                                }
                                                // After the loop, timeStamp holds the last station's
                                                // off time, which is when the program ends.
                                                program.endTime = timeStamp;
                                                program.updateState();
                                            }
                                        }
                                    }
                                }
                                applied = true;
                            }
                        } else if (valueType.equalsIgnoreCase(NOTIFICATION_STATION_TEST)) {
                            JSONObject notificationValue = findControllerNotification(device, note);

                            if (notificationValue != null) {
                                resetAll(device.stations, device.programs);

                                JSONArray stationsAndTimes = JsonUtils.optJSONArray(notificationValue, "StationsAndOnTimes");

                                if (stationsAndTimes != null) {
                                    // Entries are ordered by StationNumber with null numbers last,
                                    // which fixes the order in which the stations run back to
                                    // back.
                                    JSONArray sorted = JsonUtils.sortArray(stationsAndTimes, new Comparator<Object>() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            Integer n1 = JsonUtils.optInt((JSONObject) o1, "StationNumber");
                                            Integer n2 = JsonUtils.optInt((JSONObject) o2, "StationNumber");

                                            if (n1 == null && n2 == null) {
                                                return 0;
                                            }

                                            if (n1 == null) {
                                                return 1;
                                            }

                                            if (n2 == null) {
                                                return -1;
                                            }

                                            return n1.compareTo(n2);
                                        }
                                    });

                                    // Each station's off time is the next station's OnTime, so
                                    // prev holds a station until its successor's time is known.
                                    // For example, OnTimes 10:00, 10:04 and 10:08 for stations 1,
                                    // 2 and 3 give 10:00–10:04, 10:04–10:08, and interval 240
                                    // seconds.
                                    Station prev = null, cur;
                                    ShiftedDate pDate = null, cDate;
                                    Integer interval = 0;
                                    for (int x=0; x<sorted.length(); x++) {
                                        JSONObject thisTest = JsonUtils.getJSONObjectAt(sorted, x);
                                        cur = Station.findStation(device.stations, JsonUtils.optInt(thisTest, "StationNumber"));
                                        if (cur != null) {
                                            cDate = Station.parseTimeStamp(thisTest, "OnTime", UTCOffset, millis);
                                            // Entries whose station is unknown or whose OnTime
                                            // does not parse are skipped and do not break the
                                            // chain.
                                            if (cDate != null) {
                                                if (prev != null) {
                                                    prev.mode = RunMode.Test;
                                                    prev.onTime = pDate;
                                                    prev.offTime = cDate;

                                                    prev.updateState();
                                                    interval = cDate.secondsSince(pDate);
                                                }

                                                pDate = cDate;
                                                prev = cur;
                                            }
                                        }
                                    }
                                    // The last station has no successor, so it reuses the last
                                    // gap; in the example station 3 runs 10:08–10:12. With a
                                    // single station interval stays 0 and offTime equals onTime.
                                    if (prev != null) {
                                        prev.mode = RunMode.Test;
                                        prev.onTime = pDate;
                                        prev.offTime = pDate.plusSeconds(interval);

                                        prev.updateState();
                                    }
                                }
                                applied = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A Timer state is answered from forcedOn and timerAnchor. With no anchor, forcedOn alone
     * decides. With an anchor, a forced-on station is On until an offTime that is past and later
     * than the anchor, while one that is not forced on is On only after an onTime that is past and
     * later than the anchor. Any other state is answered from onTime and offTime, and anything
     * unmatched ends as Off.
     */
    public StationState getState() {
        if (state == StationState.Timer) {
            if (timerAnchor == null) {
                return forcedOn ? StationState.On : StationState.Off;
            } else {
                if (forcedOn) {
                    if (offTime != null && offTime.isBeforeNow() && offTime.after(timerAnchor)) {
                        return StationState.Off;
                    }
                    return StationState.On;
                } else {
                    if (onTime != null && onTime.isBeforeNow() && onTime.after(timerAnchor)) {
                        return StationState.On;
                    }
                }
            }
        } else {
            if (offTime != null && onTime != null) {
                // An offTime earlier than onTime means the station was switched off before its
                // next start. It reads Off only while that offTime is still more than a second
                // ahead; otherwise a set onTime reads On.
                if (offTime.before(onTime) && offTime.minusSeconds(1).isAfterNow()) {
                    return StationState.Off;
                } else {
                    return StationState.On;
                }
            } else if (onTime != null) {
                return StationState.On;
            }
        }
        return StationState.Off;
    }

    /**
     * Times are reported only when they are more than 15 minutes ahead. For example, with only
     * onTime set, 20 minutes ahead returns onTime and 10 minutes ahead returns null. In Timer
     * state timerEnd is returned regardless of how near it is.
     */
    public ShiftedDate getNextEvent() {
        if (state == StationState.Timer) {
            return timerEnd;
        } else {
            if (offTime != null && onTime != null) {
                if (offTime.before(onTime) && offTime.minusMinutes(15).isAfterNow()) {
                    return offTime;
                } else {
                    if (onTime.minusMinutes(15).isAfterNow()) {
                        return onTime;
                    }
                    return  null;
                }
            } else if (onTime != null) {
                if (onTime.minusMinutes(15).isAfterNow()) {
                    return onTime;
                } else {
                    if (offTime != null && offTime.minusMinutes(15).isAfterNow()) {
                        return offTime;
                    }
                    return null;
                }
            } else if (offTime != null && offTime.minusMinutes(15).isAfterNow()) {
                return offTime;
            }
        }
        return null;
    }

    /**
     * Reads the cached state without calling updateState, so it reflects the last update, not the
     * current time.
     */
    public boolean isRunning() {
        if (state == StationState.On) {
            return true;
        }

        if (state == StationState.Timer) {
            return true;
        }

        return false;
    }

    /**
     * Minutes left are rounded up: 90 seconds gives ceil(1.5) = 2, so "2 Minutes". Above 60
     * minutes hours with one decimal are shown, for example 150 gives "2.5 Hours" and 61 gives
     * 1.0166, formatted "1.0", so "1 Hour". A null timerEnd, one minute or less, or a time already
     * past all give "1 Minute".
     */
    public RemainingTime getRemainingTime() {
        RemainingTime ret;

        if (timerEnd == null) {
            ret = new RemainingTime("1", "Minute");
        } else {
            Integer remaining = (int)Math.ceil(timerEnd.secondsSince(new ShiftedDate()) / 60.0);
            if (remaining > 60) {
                Double hourRemaining = remaining / 60.0;
                String valueStr = String.format("%.1f", hourRemaining);
                String unit = "Hours";
                if (valueStr.equalsIgnoreCase("1.0")) {
                    unit = "Hour";
                    valueStr = "1";
                }
                ret = new RemainingTime(valueStr, unit);
            } else {
                if (remaining <= 1) {
                    ret = new RemainingTime("1", "Minute");
                } else {
                    ret = new RemainingTime("" + remaining.intValue(), "Minutes");
                }
            }
        }

        return ret;
    }

    /**
     * Leaves state, forcedOn and timerAnchor untouched; state only changes when updateState runs
     * afterwards.
     */
    public void clearSchedule() {
        onTime = null;
        offTime = null;
        timerEnd = null;
        mode = RunMode.Normal;
    }

    /**
     * The order of checks matters: a live timer wins first. A window in progress copies offTime
     * into timerEnd, so later calls take the first branch until that time passes. A window not yet
     * started or already ended is Off, and an onTime with no offTime is On once it has passed.
     */
    public void updateState() {
        if (timerEnd != null && timerEnd.isAfterNow()) {
            state = StationState.Timer;
        } else if (offTime != null && onTime != null) {
            // Started and not yet finished: run as a timer until the off time
            if (offTime.isAfterNow() && onTime.isBeforeNow()) {
                timerEnd = offTime;
                state = StationState.Timer;
            } else {
                state = StationState.Off;
            }
        } else if (onTime != null && onTime.isBeforeNow()) {
            state = StationState.On;
        } else {
            state = StationState.Off;
        }
    }

    /**
     * Refreshes state first so the comparison uses the current time. Off matches in any mode;
     * every other state must also match the run mode. The parameter shadows the field, so
     * this.mode is the station's own mode.
     */
    public boolean matchesState(StationState desiredState, RunMode mode) {
        updateState();
        if (this.state == desiredState) {
            if (desiredState == StationState.Off) {
                return true;
            }

            return mode == this.mode;
        }
        return false;
    }
}
