/*
 * Year wheel whose range is the picker's own minimum and maximum, so the start and end getters and
 * setters map straight onto them; the current and selected year are both the picker value.
 */
package com.alrodor.identity.platform.widget.wheelpiker;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * Year wheel, from 1900 to 2100 unless a frame is set.
 */
public class WheelYearPicker extends NumberPicker implements IWheelYearPicker {

    /**
     * Default end, and the end WheelDatePicker restores when its end-date check is off.
     */
    public static final int LAST_YEAR = 2100;

    public WheelYearPicker(Context context) {
        super(context);
        // NumberPicker raises its value to a new minimum, so a fresh wheel sits on 1900.
        setYearFrame(1900, LAST_YEAR);
    }

    @Override
    public int getYearStart() {
        return getMinValue();
    }

    @Override
    public void setYearStart(int yearStartYear) {
        setMinValue(yearStartYear);
    }

    @Override
    public int getYearEnd() {
        return getMaxValue();
    }

    @Override
    public void setYearEnd(int yearEndYear) {
        setMaxValue(yearEndYear);
    }

    @Override
    public void setSelectedYear(int selectedYear) {
        setValue(selectedYear);
    }

    @Override
    public int getCurrentYear() {
        return getValue();
    }

    @Override
    public int getSelectedYear() {
        return getValue();
    }

    @Override
    public void setYearFrame(int start, int end) {
        setYearStart(start);
        setYearEnd(end);
    }
}
