package com.prisafen.irrigationremote.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * Picks a run time in minutes. Like the station detail picker, it is a 24-hour TimePicker read as
 * hours and minutes, so 90 minutes shows as 1:30.
 */
public class CustomTimePicker extends TimePicker {

    public CustomTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }

    public void setNumMinutes(Integer minutes) {
        setCurrentHour(minutes / 60);
        setCurrentMinute(minutes % 60);
    }

    public Integer getNumMinutes() {
        return getCurrentHour() * 60 + getCurrentMinute();
    }
}
