/*
 * Month wheel holding 1 to 12 as the plain picker value; getCurrentMonth and getSelectedMonth
 * return the same number, ready for WheelDayPicker.setYearAndMonth.
 */
package com.alrodor.identity.platform.widget.wheelpiker;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * Month wheel, 1 to 12.
 */
public class WheelMonthPicker extends NumberPicker implements IWheelMonthPicker {

    public WheelMonthPicker(Context context) {
        super(context);
        setMinValue(1);
        setMaxValue(12);
    }

    @Override
    public void setSelectedMonth(int month) {
        setValue(month);
    }

    @Override
    public int getCurrentMonth() {
        return getValue();
    }

    @Override
    public int getSelectedMonth() {
        return getValue();
    }
}
