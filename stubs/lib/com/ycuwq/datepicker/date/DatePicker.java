// Stand-in for the ycuwq datepicker library's DatePicker, which no registry serves: only the
// members the app calls. A horizontal row of three NumberPicker wheels (year, month, day) that
// starts at today's date; months are 1-12 in the listener.
package com.ycuwq.datepicker.date;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePicker extends LinearLayout {

    public interface OnDateSelectedListener {
        /** month is 1-12. */
        void onDateSelected(int year, int month, int day);
    }

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private OnDateSelectedListener listener;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        Calendar today = Calendar.getInstance();
        yearPicker = addWheel(context, 1900, 2100, today.get(Calendar.YEAR));
        monthPicker = addWheel(context, 1, 12, today.get(Calendar.MONTH) + 1);
        dayPicker = addWheel(context, 1, 31, today.get(Calendar.DAY_OF_MONTH));
        fitDayRange();
    }

    private NumberPicker addWheel(Context context, int min, int max, int value) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        wheel.setOnValueChangedListener((picker, oldVal, newVal) -> onWheelChanged());
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    /** Limits the day wheel to the days of the selected month (NumberPicker clamps the value). */
    private void fitDayRange() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private void onWheelChanged() {
        fitDayRange();
        if (listener != null) {
            listener.onDateSelected(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
        }
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /** The selected date (at midnight, default time zone) formatted with format. */
    public String getDate(DateFormat format) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(yearPicker.getValue(), monthPicker.getValue() - 1, dayPicker.getValue());
        return format.format(c.getTime());
    }
}
