/*
 * Holds shared SimpleDateFormat instances and millisecond constants, with helpers that format
 * epoch timestamps, turn an elapsed time into a short text and parse day-month-year strings. The
 * three parse methods return the current time instead of throwing when the text does not match.
 */
package com.norrevik.fabipda.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Formats built without a Locale take the default locale at class load, so MMM month names
     * follow it; timeFormatUs is the only one pinned to Locale.US.
     */
    public static SimpleDateFormat dmyFormat = new SimpleDateFormat("dd/MM yyyy");
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd MMM, yyyy, HH:mm");
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, yyyy");
    public static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d");
    public static SimpleDateFormat monthYearFormat = new SimpleDateFormat("MMM, yyyy");
    public static SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    public static SimpleDateFormat dateTimeSecondsDashFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    public static SimpleDateFormat isoDateTimeSecondsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat dmyDashFormat = new SimpleDateFormat("dd-MM-yyyy");
    public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Digits and colons are not pattern letters, so every date formats as yyyy-MM-dd followed by a
     * literal 00:00:00.
     */
    public static SimpleDateFormat isoStartOfDayFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    public static SimpleDateFormat dmyTimeFormat = new SimpleDateFormat("dd/MM/yyyy, HH:mm");
    /**
     * Same object as dateTimeFormat, not a copy.
     */
    public static SimpleDateFormat DATE_TIME_FORMAT = dateTimeFormat;

    static SimpleDateFormat timeFormatUs = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat isoDateTimeAltFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static long MILLIS_PER_SECOND = 1000;
    public static long MILLIS_PER_MINUTE = 1000 * 60;
    public static long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;
    public static long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;
    /**
     * 86,400,000 − 1,000 = 86,399,000 ms, so adding it to a parsed midnight gives 23:59:59 of that
     * day.
     */
    public static long END_OF_DAY_OFFSET = MILLIS_PER_DAY - 1000;


    public static String currentTimestamp() {
        return isoDateTimeAltFormat.format(new Date());
    }

    public static String formatDateTime(long timestamp) {
        return dateTimeFormat.format(toDate(timestamp));
    }

    public static String formatTime(long timestamp) {
        // DateFormat.format(Object) reads a boxed Number as epoch milliseconds.
        return timeFormat.format(timestamp);
    }

    public static Date toDate(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return cal.getTime();
    }

    /**
     * The argument is a past epoch time. Example: 125 minutes ago gives hours 2 and minutes 125,
     * so "2h:5p". Under a minute ago, or a future time, gives "1p".
     */
    public static String timeAgo(long nowMillis) {
        long diff = System.currentTimeMillis() - nowMillis;
        long seconds = diff / 1000;
        long minutes = diff / (60 * 1000);
        long hours = diff / (60 * 60 * 1000);
        if (minutes <= 0) {
            return "1p";
        } else if (hours <= 0) {
            return minutes + "p";
        } else {
            return hours + "h:" + (minutes % 60) + "p";
        }
    }

    /**
     * On a ParseException the trace is printed and the current time returned, so a failed parse
     * looks like now.
     */
    public static Date parseDateTimeSeconds(String raw) {
        try {
            return dateTimeSecondsDashFormat.parse(raw);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Calendar.getInstance().getTime();
    }

    public static Date parseDate(String raw) {
        try {
            return dmyDashFormat.parse(raw);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Calendar.getInstance().getTime();
    }

    /**
     * Parses dd-MM-yyyy to midnight and adds END_OF_DAY_OFFSET; on failure it returns the current
     * millis.
     */
    public static long parseEndOfDay(String raw) {
        try {
            return dmyDashFormat.parse(raw).getTime() + END_OF_DAY_OFFSET;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return Calendar.getInstance().getTimeInMillis();
    }

}
