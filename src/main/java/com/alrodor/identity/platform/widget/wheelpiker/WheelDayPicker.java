/*
 * Day-of-month wheel whose upper bound is recomputed through Calendar from a year and a 1-based
 * month; setMonth and setYear only reorder their arguments into setYearAndMonth.
 */
package com.alrodor.identity.platform.widget.wheelpiker;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Day wheel; its last day follows the month and year it is given (28 to 31).
 */
public class WheelDayPicker extends NumberPicker implements IWheelDayPicker {

    public WheelDayPicker(Context context) {
        super(context);
        setMinValue(1);
        setMaxValue(31);
    }

    @Override
    public void setSelectedDay(int day) {
        setValue(day);
    }

    @Override
    public int getCurrentDay() {
        return getValue();
    }

    @Override
    public int getSelectedDay() {
        return getValue();
    }

    @Override
    public void setMonth(int month, int year) {
        setYearAndMonth(year, month);
    }

    @Override
    public void setYear(int year, int month) {
        setYearAndMonth(year, month);
    }

    @Override
    public void setYearAndMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar months count from 0, and clear() plus day 1 leave no other field to shift the
        // date: (2024, 2) gives 29, (2023, 2) gives 28.
        c.set(year, month - 1, 1);
        setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }
}
