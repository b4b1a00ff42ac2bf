/*
 * Declares a month wheel's contract: set the selected month and read it back.
 */
package com.alrodor.identity.platform.widget.wheelpiker;

public interface IWheelMonthPicker {
    void setSelectedMonth(int month);
    int getCurrentMonth();
    int getSelectedMonth();
}
