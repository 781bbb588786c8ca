/*
 * Turns two date strings in the DateUtils.dmyDashFormat pattern into a display label (today,
 * yesterday or a from/to range) and builds a popup menu of preset ranges. For each preset,
 * showDateMenu computes a pair of Calendars running from 00:00:00 on the first day to 23:59:59 on
 * the last, then passes a label and both Calendars to a DateRangeCallback. The custom entry opens
 * a PickTimeDialog, which reports through the same callback with an empty label. Day arithmetic
 * depends on lenient Calendar rollover, so a day of 0 or less moves into the previous month.
 */
package com.norrevik.fabipda.dialog;

import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateRangeUtils {
    /**
     * When either string fails to parse, the exception is printed and the raw "dateFrom - dateTo"
     * is returned. For a one-day range the yesterday check runs before the today check. Anything
     * else, including one day on some other date, gets the From/To form with both dates
     * reformatted. Example with today the 10th: both dates on the 9th give "yesterday (date)",
     * both on the 10th give the today label, and the 8th to the 10th give "From: … - To: …".
     */
    public static String formatDateRange(String dateFrom, String dateTo) {

        SimpleDateFormat sdf = DateUtils.dmyDashFormat;
        try {
            Date dFrom = sdf.parse(dateFrom);
            Date dTo = sdf.parse(dateTo);
            Calendar calFrom = Calendar.getInstance();
            calFrom.setTime(dFrom);

            Calendar calTo = Calendar.getInstance();
            calTo.setTime(dTo);

            Calendar calToday = Calendar.getInstance();
            Calendar calYesterday = Calendar.getInstance();
            calYesterday.add(Calendar.DAY_OF_YEAR, -1);

            // The day of the year is compared together with the year. Day 60 of two
            // different years counts as different days.
            int dayFrom = calFrom.get(Calendar.DAY_OF_YEAR);
            int dayTo = calTo.get(Calendar.DAY_OF_YEAR);
            int dayDateFrom = calToday.get(Calendar.DAY_OF_YEAR);

            String s = "" + dayFrom + "/ " + dayTo + "/ " + dateFrom + "/ " + dateTo + "/ " + dayDateFrom;

            if (dayFrom == dayTo && calFrom.get(Calendar.YEAR) == calTo.get(Calendar.YEAR)) {
                // "Yesterday" means the calendar day before today, also across a year boundary.
                if (dayFrom == calYesterday.get(Calendar.DAY_OF_YEAR) && calFrom.get(Calendar.YEAR) == calYesterday.get(Calendar.YEAR)) {
                    return App.getInstance().getResourceText(R.string.yesterday) + " (" + DateUtils.dmyDashFormat.format(calFrom.getTime()) + ")";
                }
                if (dayFrom == dayDateFrom && calFrom.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)) {
                    return App.getInstance().getResourceText(R.string.to_day);
                }
                return App.getInstance().getResourceText(R.string.from) + ": " + DateUtils.dmyDashFormat.format(calFrom.getTime()) + " - " + App.getInstance().getResourceText(R.string.to) + ": " + DateUtils.dmyDashFormat.format(calTo.getTime());
            }
            return App.getInstance().getResourceText(R.string.from) + ": " + DateUtils.dmyDashFormat.format(calFrom.getTime()) + " - " + App.getInstance().getResourceText(R.string.to) + ": " + DateUtils.dmyDashFormat.format(calTo.getTime());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dateFrom + " - " + dateTo;
    }

    /**
     * Item ids 0 to 6 match the switch cases below, and the order arguments 1 to 7 keep the items
     * in that display order. Each click builds fresh Calendars, so "today" means the day of the
     * click, not the day the menu was created.
     */
    public static void showDateMenu(BaseActivity activity, View anchor, DateRangeCallback callback) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor, Gravity.END);

        popupMenu.getMenu().add(0, 0, 1, activity.getResources().getString(R.string.to_day));
        popupMenu.getMenu().add(0, 1, 2, activity.getResources().getString(R.string.yesterday));
        popupMenu.getMenu().add(0, 2, 3, activity.getResources().getString(R.string.day_7));
        popupMenu.getMenu().add(0, 3, 4, activity.getResources().getString(R.string.day_30));
        popupMenu.getMenu().add(0, 4, 5, activity.getResources().getString(R.string.thismonth));
        popupMenu.getMenu().add(0, 5, 6, activity.getResources().getString(R.string.prev_month));
        popupMenu.getMenu().add(0, 6, 7, activity.getResources().getString(R.string.tuychinh));
        popupMenu.setOnMenuItemClickListener((MenuItem menuItem) -> {
            // whole-day bounds: from 00:00:00 to 23:59:59 of today
            Calendar fromDate = Calendar.getInstance();
            fromDate.set(Calendar.SECOND, 0);
            fromDate.set(Calendar.MINUTE, 0);
            fromDate.set(Calendar.HOUR_OF_DAY, 0);


            Calendar toDate = Calendar.getInstance();
            toDate.set(Calendar.SECOND, 59);
            toDate.set(Calendar.MINUTE, 59);
            toDate.set(Calendar.HOUR_OF_DAY, 23);

            String text;
            switch (menuItem.getItemId()) {
                case 0: {
                    text = activity.getString(R.string.to_day);
                    callback.onDateRangeSelected(text, fromDate, toDate);
                    break;
                }
                case 1:
                    // Both Calendars move back one day. On the 1st, day 0 rolls back to the last
                    // day of the previous month.
                    fromDate.set(Calendar.DAY_OF_MONTH, toDate.get(Calendar.DAY_OF_MONTH) - 1);
                    toDate.set(Calendar.DAY_OF_MONTH, toDate.get(Calendar.DAY_OF_MONTH) - 1);
                    text = activity.getString(R.string.yesterday);
                    callback.onDateRangeSelected(text, fromDate, toDate);
                    break;
                case 2:
                    // toDate moves to yesterday first, and fromDate counts back from that. Today
                    // the 10th gives a range from the 3rd 00:00:00 to the 9th 23:59:59.
                    toDate.set(Calendar.DAY_OF_MONTH, toDate.get(Calendar.DAY_OF_MONTH) - 1);
                    // The three-field set changes only year, month and day, so the 00:00:00 time
                    // set above is kept.
                    fromDate.set(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH) - 6);
                    // For this preset and the ones below, the label is the formatted range itself
                    // in DateUtils.dateTimeFormat, not a named string.
                    text = DateUtils.dateTimeFormat.format(fromDate.getTime()) + " - " + DateUtils.dateTimeFormat.format(toDate.getTime());
                    callback.onDateRangeSelected(text, fromDate, toDate);
                    break;
                case 3:
                    toDate.set(Calendar.DAY_OF_MONTH, toDate.get(Calendar.DAY_OF_MONTH) - 1);

                    // Today the 30th gives toDate the 29th and fromDate day 0, which rolls to the
                    // last day of the previous month.
                    fromDate.set(toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH) - 29);
                    text = DateUtils.dateTimeFormat.format(fromDate.getTime()) + " - " + DateUtils.dateTimeFormat.format(toDate.getTime());
                    callback.onDateRangeSelected(text, fromDate, toDate);
                    break;
                case 4:
                    // This month runs from the 1st at 00:00:00 to today at 23:59:59; on the 10th
                    // that is the 1st to the 10th.
                    fromDate.set(Calendar.DAY_OF_MONTH, 1);
                    text = DateUtils.dateTimeFormat.format(fromDate.getTime()) + " - " + DateUtils.dateTimeFormat.format(toDate.getTime());
                    callback.onDateRangeSelected(text, fromDate, toDate);
                    break;
                case 5:
                    // The day is set to 1 before the month changes, so a 31st cannot roll over
                    // into the following month. On 15 March this gives 1 February 00:00:00, and
                    // toDate's day 0 gives the last day of February at 23:59:59. In January, month
                    // -1 rolls back to December of the previous year.
                    fromDate.set(Calendar.DAY_OF_MONTH, 1);
                    fromDate.set(Calendar.MONTH, fromDate.get(Calendar.MONTH) - 1);
                    toDate.set(Calendar.DAY_OF_MONTH, 0);
                    text = DateUtils.dateTimeFormat.format(fromDate.getTime()) + " - " + DateUtils.dateTimeFormat.format(toDate.getTime());
                    callback.onDateRangeSelected(text, fromDate, toDate);
                    break;
                case 6:
                    // The custom entry reports later, from the dialog, not at the time of the
                    // click.
                    showCustomRangeDialog(activity, callback);
                    break;
            }

            return false;
        });
        popupMenu.show();
    }


    /**
     * The icon only closes the dialog. On confirm, both strings go through DateUtils.parseDate
     * into Calendars, the callback gets an empty name, and the dialog closes after the callback
     * returns. The times are whatever parseDate gives and are not forced to whole-day bounds.
     */
    private static void showCustomRangeDialog(BaseActivity activity, DateRangeCallback callback) {
        PickTimeDialog dialog = new PickTimeDialog(activity) {
            @Override
            public void onIconClicked() {
                dismiss();
            }

            @Override
            public void onRangeConfirmed(String fromDate, String toDate) {
                Calendar calFromDate = Calendar.getInstance();
                calFromDate.setTime(DateUtils.parseDate(fromDate));
                Calendar calToDate = Calendar.getInstance();
                calToDate.setTime(DateUtils.parseDate(toDate));
                callback.onDateRangeSelected("", calFromDate, calToDate);
                dismiss();
            }
        };
        dialog.show();
    }


    /**
     * Gets the label (empty for custom ranges) and the start and end of the range, with the end
     * included.
     */
    public interface DateRangeCallback {
        void onDateRangeSelected(String name, Calendar fromDate, Calendar toDate);
    }
}
