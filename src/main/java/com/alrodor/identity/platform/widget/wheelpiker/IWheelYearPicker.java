/*
 * Declares a year wheel's contract: a start and end year, set one at a time or together through
 * setYearFrame, plus the selected year.
 */
package com.alrodor.identity.platform.widget.wheelpiker;

public interface IWheelYearPicker {

    int getYearStart();

    void setYearStart(int yearStartYear);

    int getYearEnd();

    void setYearEnd(int yearEndYear);

    void setSelectedYear(int selectedYear);

    int getCurrentYear();

    int getSelectedYear();

    void setYearFrame(int start, int end);

}
