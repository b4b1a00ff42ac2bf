/*
 * Shows a bottom sheet with a date wheel and turns the user's pick into a zero-padded "yyyy-MM-dd"
 * string kept in a buffer. onCreate seeds the wheel from defaultDate or today, then wires confirm
 * and cancel: confirm builds the string through createDateString, cancel empties it, and callers
 * read it with getSelectedDateString. In birthdate mode a date later than now is refused by
 * clearing the buffer. Static helpers parse date strings into a Calendar and test whether two
 * dates lie exactly 5, 10 or 20 years apart.
 */
package com.alrodor.identity.platform.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.alrodor.identity.platform.R;
import com.alrodor.identity.platform.utils.StringUtil;
import com.alrodor.identity.platform.widget.wheelpiker.WheelDatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerDialog extends BaseBottomDialog
{
    /**
     * Holds the result: createDateString fills it, and cancel or a refused future date clears it,
     * so empty means no valid pick.
     */
    private final StringBuilder selecteddateStr = new StringBuilder();

    public WheelDatePicker datePicker;

    /**
     * Expected as year, month and day joined by "-", e.g. "1990-3-7", while empty means today; set
     * it before the dialog is created for it to shape the first display.
     */
    private String defaultDate = "";
    /**
     * Passed to the wheel as its end-date check and also switches on the future-date refusal in
     * createDateString.
     */
    private final boolean mIsBirthDay;

    public DatePickerDialog(Context context, boolean isBirthdate)
    {
        super(context, R.layout.dtf_dialog_date_picker);
        this.mContext = context;
        this.mIsBirthDay = isBirthdate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initDatePicker(mIsBirthDay);
        View sureView = findViewById(R.id.fl_sure);
        if(sureView != null)
        {
            sureView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    createDateString();
                    dismiss();
                }
            });
        }


        View cancelView = findViewById(R.id.fl_cancel);
        if (cancelView != null)
        {
            cancelView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    selecteddateStr.setLength(0);
                    dismiss();
                }
            });
        }

    }

    /**
     * Reseeds the wheel on every call, so a later call resets the shown date to defaultDate or
     * today.
     */
    public void initDatePicker(boolean needCheckEndDate)
    {
        datePicker = getDatePicker();
        Calendar c = Calendar.getInstance();
        if (datePicker != null)
        {
            datePicker.setNeedCheckEndDate(needCheckEndDate);
            if (StringUtil.isNullorEmpty(defaultDate))
            {
                datePicker.setSelectedYear(c.get(Calendar.YEAR));
                // Calendar months are zero-based, so January's 0 becomes 1 before it goes to the
                // wheel.
                datePicker.setSelectedMonth(c.get(Calendar.MONTH) + 1);
                datePicker.setSelectedDay(c.get(Calendar.DAY_OF_MONTH));
            }
            else
            {
                String[] str = defaultDate.split("-");
                // With fewer than three parts the wheel keeps its current date, and a non-numeric
                // part makes parseInt throw NumberFormatException.
                if (str != null && str.length > 2)
                {
                    datePicker.setSelectedYear(Integer.parseInt(str[0]));
                    datePicker.setSelectedMonth(Integer.parseInt(str[1]));
                    datePicker.setSelectedDay(Integer.parseInt(str[2]));
                }
            }
        }
    }

    public void setDefaultDate(String date)
    {
        defaultDate = date;
    }

    public WheelDatePicker getDatePicker()
    {
        // Caches the first lookup so later calls reuse the same view.
        if (datePicker == null)
        {
            datePicker = findViewById(R.id.date_picker);
        }
        return datePicker;
    }

    /**
     * Returns false, with the buffer cleared, only for a refused future birthdate; otherwise it
     * rebuilds the buffer from the wheel and returns true.
     */
    public boolean createDateString()
    {
        // 判断选择日期是否超过当前日期
        if (mIsBirthDay)
        {
            try
            {
                Date currentDate = new Date(System.currentTimeMillis());
                String dateStr = datePicker.getCurrentYear() + "-" + datePicker.getCurrentMonth() + "-" + datePicker.getCurrentDay();
                Date selectedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateStr);
                // The pick parses to midnight of that day, so today compares below now and passes,
                // while tomorrow compares above and is refused.
                int resultInt = selectedDate.compareTo(currentDate);
                // 选择过大日期
                if (resultInt > 0)
                {
                    selecteddateStr.setLength(0);
                    return false;
                }
            }
            catch (ParseException e)
            {
            }
        }
        // Reached when the check passes or its parse fails, and pads month and day, so year 1990,
        // month 3, day 7 gives "1990-03-07".
        String month = format2(getDatePicker().getCurrentMonth());
        selecteddateStr.setLength(0);
        selecteddateStr.append(datePicker.getCurrentYear()).append("-").append(month).append("-").append(format2(getDatePicker().getCurrentDay()));
        return true;
    }

    public String getSelectedDateString()
    {
        // Reseeds the wheel before returning the buffer, and that reset leaves the buffer as it
        // is.
        initDatePicker(mIsBirthDay);
        return selecteddateStr.toString();
    }

    /**
     * 判断两个日期的差值是否为 5、10、20年
     * 并且 在非闰年 情况  当 d1 日期是 2月29, 在 date2为 28也通过
     */
    public static boolean isValidateYearDiff(Calendar d1, Calendar d2)
    {
        // Signed as d2 minus d1, so d2 must be the later date for 5, 10 or 20 to match.
        int diffYear = d2.get(Calendar.YEAR) - d1.get(Calendar.YEAR);
        boolean isMatchDate = d2.get(Calendar.MONTH) == d1.get(Calendar.MONTH) && d2.get(Calendar.DATE) == d1.get(Calendar.DATE);
        if (!isMatchDate)
        {
            // Calendar.MONTH 1 is February, so a Feb 29 start matches Feb 28 in a non-leap end
            // year; for example, 2000-02-29 and 2010-02-28 give a gap of 10 and true.
            if (d1.get(Calendar.MONTH) == 1 && d1.get(Calendar.DATE) == 29 && !isLeapYear(d2.get(Calendar.YEAR)) && d2.get(Calendar.MONTH) == 1)
            {
                if (d2.get(Calendar.DATE) == 28)
                {
                    isMatchDate = true;
                }
            }
        }
        return (diffYear == 5 || diffYear == 10 || diffYear == 20) && isMatchDate;
    }

    /**
     * 判断是否闰年
     */
    private static boolean isLeapYear(int year)
    {
        // Under the Gregorian rule, 2024 and 2000 are leap years and 1900 is not.
        return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
    }

    public static Calendar stringToCalendar(String dateString)
    {
        // SimpleDateFormat is lenient by default, so out-of-range parts roll over rather than
        // fail, e.g. "2023-13-01" yields 2024-01-01.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        try
        {
            Date date = dateFormat.parse(dateString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            System.out.println("Invalid date format: " + dateString);
            // Callers must handle null for text that does not parse.
            return null;
        }
    }

    public String format2(int n)
    {
        // Pads one-digit values only, so 7 gives "07" and 12 stays "12".
        return n < 10 ? "0" + n : Integer.toString(n);
    }
}
