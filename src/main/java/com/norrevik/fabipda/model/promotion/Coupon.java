/*
 * Describes a coupon rule, parsed from JSON or built through the full constructor, with a value, a
 * PERCENT or AMOUNT type, order amount bounds, a date window and optional hour and weekday
 * bitmasks. The date, weekday and hour checks each read the device clock when called, so the same
 * object can pass at one moment and fail at another. The trailing getName, getStartDate,
 * getEndDate and isValid methods expose the same fields and checks under the names the discount
 * list uses.
 */
package com.norrevik.fabipda.model.promotion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class Coupon implements Serializable {
    /**
     * Values expected in type; isPercentType compares against Promotion.DISCOUNT_TYPE_PERCENT,
     * which holds the same PERCENT text.
     */
    public static String PERCENT_TYPE  = "PERCENT";
    public static String AMOUNT_TYPE   = "AMOUNT";

    @SerializedName("id")
    private String ruleId;

    @SerializedName("active")
    private int active;

    @SerializedName("description")
    private String description;

    @SerializedName("value")
    private double value;

    @SerializedName("type")
    private String type;

    /**
     * Stays 0 when the JSON omits the key, since Gson builds the object through the no-arg
     * constructor and keeps field initializers.
     */
    @SerializedName("from_amount")
    private double fromAmount = 0;

    @SerializedName("to_amount")
    private double toAmount = 0;

    /**
     * Compared directly with System.currentTimeMillis, so from_date and to_date must be epoch
     * milliseconds.
     */
    @SerializedName("from_date")
    private long fromDate;

    @SerializedName("to_date")
    private long toDate;

    /**
     * Bitmask of allowed hours: the bit worth 2 to the power n allows hour n of the 24-hour clock;
     * 0 means every hour.
     */
    @SerializedName("time_sale_hour_day")
    private int timeSaleHourDay;

    /**
     * Bitmask of allowed weekdays indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to
     * 7 for Saturday, so bit 0 is never tested; 0 means every day.
     */
    @SerializedName("time_sale_date_week")
    private int timeSaleDateWeek;

    @SerializedName("promotion_ide")
    private String promotionIde;

    @SerializedName("promotion_name")
    private String promotionName;

    @SerializedName("is_coupon")
    private int isCoupon;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("promotion_uid")
    private String promotionUid;

    @SerializedName("store_uid")
    private String storeUid;

    public boolean isWithinValidDates() {
        long currentTime = System.currentTimeMillis();
        // Both ends are inclusive: a coupon whose toDate equals the current millisecond still
        // passes.
        if (this.toDate >= currentTime && currentTime >= this.fromDate) {
            return true;
        }

        return false;
    }

    public boolean isValidDayOfWeek() {
        if(this.timeSaleDateWeek == 0) {
            return true;
        }

        // Calendar.getInstance uses the device's default time zone, so the weekday follows local
        // time.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // Example: on a Monday day is 2 and pow is 4, so a mask of 4 allows Monday only, while a
        // mask of 130 (2 plus 128) allows Sunday and Saturday.
        double pow = Math.pow(2, (double) day);
        return ((long) pow & timeSaleDateWeek) > 0;
    }

    public boolean isValidHourOfDay() {
        if(this.timeSaleHourDay == 0) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Example: at 14:30 hour is 14 and pow is 16384, so a mask of 16384 allows only that hour;
        // the highest bit needed, 2 to the 23, fits in the int mask.
        double pow = Math.pow(2, (double) hour);

        return ((long) pow & timeSaleHourDay) > 0;
    }

    public boolean isPercentType() {
        // The comparison is case-sensitive and a null type is not percent, so every other value,
        // AMOUNT included, gives false.
        if(Promotion.DISCOUNT_TYPE_PERCENT.equals(this.type)) {
            return true;
        }

        return false;
    }

    /**
     * setter
     */
    public void setActive(int active) {
        this.active = active;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public void setFromAmount(double fromAmount) {
        this.fromAmount = fromAmount;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public void setIsCoupon(int isCoupon) {
        this.isCoupon = isCoupon;
    }

    public void setPromotionIde(String promotionIde) {
        this.promotionIde = promotionIde;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public void setTimeSaleDateWeek(int timeSaleDateWeek) {
        this.timeSaleDateWeek = timeSaleDateWeek;
    }

    public void setTimeSaleHourDay(int timeSaleHourDay) {
        this.timeSaleHourDay = timeSaleHourDay;
    }

    public void setToAmount(double toAmount) {
        this.toAmount = toAmount;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    public void setPromotionUid(String promotionUid) {
        this.promotionUid = promotionUid;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    /**
     * getter
     */
    public int getActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }

    public String getRuleId() {
        return ruleId;
    }

    public double getFromAmount() {
        return fromAmount;
    }

    public long getFromDate() {
        return fromDate;
    }

    public int getIsCoupon() {
        return isCoupon;
    }

    public String getPromotionIde() {
        return promotionIde;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public int getTimeSaleDateWeek() {
        return timeSaleDateWeek;
    }

    public int getTimeSaleHourDay() {
        return timeSaleHourDay;
    }

    public double getToAmount() {
        return toAmount;
    }

    public long getToDate() {
        return toDate;
    }

    public String getType() {
        return type;
    }

    public double getValue() {
        return value;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public String getPromotionUid() {
        return promotionUid;
    }

    public String getStoreUid() {
        return storeUid;
    }

    /**
     * Copies each argument into its field without checks; promotionIde and promotionName are not
     * parameters and stay null until their setters run.
     */
    public Coupon(String ruleId, double value, String type, double fromAmount,
                  double toAmount, long fromDate, long toDate, int timeSaleHourDay,
                  int timeSaleDateWeek, int isCoupon, String description, int active, String brandUId, String storeUid, String companyUid, String promotionUid) {
        this.ruleId = ruleId;
        this.value = value;
        this.type = type;
        this.fromAmount = fromAmount;
        this.toAmount = toAmount;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.timeSaleHourDay = timeSaleHourDay;
        this.timeSaleDateWeek = timeSaleDateWeek;
        this.isCoupon = isCoupon;
        this.description = description;
        this.active = active;
        this.brandUid = brandUId;
        this.storeUid = storeUid;
        this.companyUid = companyUid;
        this.promotionUid = promotionUid;
    }

    /**
     * Lets Gson and setter-based code create an empty coupon while keeping the zero amount bounds.
     */
    public Coupon() {
    }

    // Other names used by the discount list.

    public String getName() {
        return promotionName;
    }

    public long getStartDate() {
        return fromDate;
    }

    public long getEndDate() {
        return toDate;
    }

    /**
     * isValidDate, isValidTime and isValidWeekday only delegate to the window, hour and weekday
     * checks above, so a change there affects both names.
     */
    public boolean isValidDate() {
        return isWithinValidDates();
    }

    public boolean isValidTime() {
        return isValidHourOfDay();
    }

    public boolean isValidWeekday() {
        return isValidDayOfWeek();
    }
}
