/*
 * Declares a day wheel's contract: set and read the day, and pass in month and year.
 */
package com.alrodor.identity.platform.widget.wheelpiker;

public interface IWheelDayPicker {
    void setSelectedDay(int day);
    int getCurrentDay();
    int getSelectedDay();
    void setMonth(int month, int year);
    void setYear(int year, int month);
    void setYearAndMonth(int year, int month);
}
