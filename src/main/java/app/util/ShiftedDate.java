/*
 * A Date whose shift methods build new instances with Calendar in the default time zone, leaving
 * the receiver unchanged. It also compares against a given date or the current moment.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;

public class ShiftedDate extends Date {
    public static ShiftedDate daysAgo(int days) {
        return daysFromNow(-days);
    }

    /**
     * Adds calendar days, so the result keeps the local wall-clock time even across a
     * daylight-saving change.
     */
    public static ShiftedDate daysFromNow(int days) {
        Calendar c = Calendar.getInstance();
        Date d = new Date();
        c.setTime(d);
        c.add(Calendar.DATE, days);
        return new ShiftedDate(c.getTime());
    }

    /**
     * Captures the current time.
     */
    public ShiftedDate() {
        super(new Date().getTime());
    }

    public ShiftedDate(Date date) {
        super(date.getTime());
    }

    public ShiftedDate plusHours(int hours) {
        Calendar c = Calendar.getInstance();
        c.setTime(this);
        c.add(Calendar.HOUR_OF_DAY, hours);
        return new ShiftedDate(c.getTime());
    }

    public ShiftedDate plusMillis(int millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(this);
        c.add(Calendar.MILLISECOND, millis);
        return new ShiftedDate(c.getTime());
    }

    /**
     * Calendar.add carries overflow into larger fields, so plusMinutes(90) from 10:00 gives 11:30;
     * a negative value moves backward.
     */
    public ShiftedDate plusMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTime(this);
        c.add(Calendar.MINUTE, minutes);
        return new ShiftedDate(c.getTime());
    }

    public ShiftedDate plusSeconds(int seconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(this);
        c.add(Calendar.SECOND, seconds);
        return new ShiftedDate(c.getTime());
    }

    public ShiftedDate minusHours(int hours) {
        return plusHours(-hours);
    }

    public ShiftedDate minusMinutes(int minutes) {
        return plusMinutes(-minutes);
    }

    public ShiftedDate minusSeconds(int seconds) {
        return plusSeconds(-seconds);
    }

    public Boolean isBefore(Date date) {
        return before(date);
    }

    public Boolean isAfterNow() {
        return isAfter(new Date());
    }

    public Boolean isBeforeNow() {
        return isBefore(new Date());
    }

    public Boolean isAfter(Date date) {
        return after(date);
    }

    public int secondsSince(Date date) {
        // Each time is cut to whole seconds before subtracting, so 5999 ms against 1000 ms gives 5
        // - 1 = 4; a later date gives a negative result.
        int seconds = (int)(getTime() / 1000);
        int otherSeconds = (int)(date.getTime() / 1000);

        return seconds - otherSeconds;
    }
}
