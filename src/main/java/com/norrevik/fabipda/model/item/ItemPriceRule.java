/*
 * A timed price override. It is available only between its from and to times, and optionally only
 * on certain weekdays and hours, which are held as bitmasks.
 */
package com.norrevik.fabipda.model.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class ItemPriceRule implements Serializable {

    @SerializedName("price")
    private double price;

    @SerializedName("from_date")
    private long fromDate;

    @SerializedName("to_date")
    private long toDate;

    @SerializedName("time_sale_hour_day")
    private int saleHourOfDay;

    @SerializedName("time_sale_date_week")
    private int saleDayOfWeek;

    public double getPrice() {
        return price;
    }

    /**
     * Both ends are inclusive and are compared with the current epoch milliseconds.
     */
    public boolean isInDateRange() {
        long today = System.currentTimeMillis();
        return today <= toDate && today >= fromDate;
    }

    public boolean isAvailableNow() {
        if (!isInDateRange()) return false;
        // Day and hour restrictions are bitmasks; 0 means no restriction
        if (saleDayOfWeek == 0 && saleHourOfDay == 0) return true;
        Calendar calendar = Calendar.getInstance();

        // Calendar numbers days from 1 (Sunday) to 7, so Monday (2) tests bit value 4. The hour
        // check does the same with 0 to 23, so 14:00 tests bit value 16384.
        long dayOfWeek = (long) Math.pow(2, calendar.get(Calendar.DAY_OF_WEEK));

        if (saleDayOfWeek == 0 || (dayOfWeek & saleDayOfWeek) > 0) {
            long dayHour = (long) Math.pow(2, calendar.get(Calendar.HOUR_OF_DAY));
            if (saleHourOfDay == 0 || (dayHour & saleHourOfDay) > 0) {
                return true;
            }
        }

        return false;
    }
}
