/*
 * Arranges year, month and day NumberPickers in one row and keeps the day wheel's last day
 * matching the selected year and month. Every wheel reports to onValueChange, which rebuilds the
 * day range from the other two; the year and month setters call it themselves.
 */
package com.alrodor.identity.platform.widget.wheelpiker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Year, month and day wheels side by side. The day wheel follows the chosen month; with the end
 * date checked, no year after the current one is offered.
 */
public class WheelDatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    private final WheelYearPicker yearPicker;
    private final WheelMonthPicker monthPicker;
    private final WheelDayPicker dayPicker;

    public WheelDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        yearPicker = new WheelYearPicker(context);
        monthPicker = new WheelMonthPicker(context);
        dayPicker = new WheelDayPicker(context);
        for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker}) {
            picker.setOnValueChangedListener(this);
            // Zero width with weight 1 gives the wheels equal shares.
            addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Which wheel moved is ignored; a day past the new end is pulled back by setMaxValue, e.g.
        // 31 becomes 29 on switching to February 2024.
        dayPicker.setYearAndMonth(yearPicker.getCurrentYear(), monthPicker.getCurrentMonth());
    }

    public void setNeedCheckEndDate(boolean needCheckEndDate) {
        // Passing false restores the 2100 end.
        yearPicker.setYearEnd(needCheckEndDate ? Calendar.getInstance().get(Calendar.YEAR) : WheelYearPicker.LAST_YEAR);
    }

    public void setSelectedYear(int year) {
        yearPicker.setSelectedYear(year);
        // NumberPicker.setValue does not notify the listener, hence the direct call.
        onValueChange(yearPicker, year, year);
    }

    public void setSelectedMonth(int month) {
        monthPicker.setSelectedMonth(month);
        onValueChange(monthPicker, month, month);
    }

    public void setSelectedDay(int day) {
        // Taken against the day range in force, so set year and month first.
        dayPicker.setSelectedDay(day);
    }

    public int getCurrentYear() {
        return yearPicker.getCurrentYear();
    }

    public int getCurrentMonth() {
        return monthPicker.getCurrentMonth();
    }

    public int getCurrentDay() {
        return dayPicker.getCurrentDay();
    }
}
