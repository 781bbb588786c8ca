/*
 * Models a discount promotion read from JSON: its discount type and values, date window, hour and
 * weekday bitmasks, and the sources, item types and items it targets. Targets are held as
 * comma-separated id strings checked through containsCsvValue, with sources compared against the
 * combo id of the nested ComboInfo. The extra_data part is converted to and from JSON text with
 * the application's shared Gson instance, so App must be initialized before setExtraData or
 * getExtraDataJson run. BirthdayPromotion builds on this class.
 */
package com.norrevik.fabipda.model.promotion;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.io.Serializable;
import java.util.Calendar;

public class Promotion implements Serializable {
    /**
     * Accepted discountType values; only the percent value is tested here, by isPercentDiscount,
     * and Coupon and ServiceChargePromotion reuse it for their own type checks.
     */
    public static String DISCOUNT_TYPE_DIRECT = "DISCOUNT_DIRECT";
    public static String DISCOUNT_TYPE_PERCENT = "PERCENT";
    public static String DISCOUNT_TYPE_AMOUNT = "AMOUNT";

    @SerializedName("id")
    private String discountId;

    @SerializedName("active")
    private int active;

    @SerializedName("description")
    private String description;

    /**
     * Defaults to percent, so a promotion whose JSON lacks discount_type reads as a percent
     * discount.
     */
    @SerializedName("discount_type")
    private String discountType = DISCOUNT_TYPE_PERCENT;

    @SerializedName("from_date")
    private long fromDate;

    /**
     * The is_all, is_type and is_item flags are only stored and exposed here; the match methods
     * look at the id strings whatever these flags hold.
     */
    @SerializedName("is_all")
    private int isAll = 0;

    @SerializedName("is_type")
    private int isType = 0;

    @SerializedName("is_item")
    private int isItem = 0;

    /**
     * Comma-separated ids matched token by token; the empty default makes matchesType and
     * matchesItem return false until real ids are set.
     */
    @SerializedName("type_id")
    private String typeId = "";

    @SerializedName("item_id")
    private String itemId = "";

    /**
     * Starts as an empty ComboInfo with is_combo 0, so getComboId yields an empty string and
     * matchesSource fails until combo data is set.
     */
    @SerializedName("extra_data")
    private ComboInfo extraData = new ComboInfo();

    @SerializedName("ots_discount")
    private double otsDiscount;

    @SerializedName("promotion_id")
    private String promotionId;

    @SerializedName("promotion_name")
    private String promotionName;

    @SerializedName("discount_by_source_id")
    private String discountBySourceId = "";

    @SerializedName("ta_discount")
    private double taDiscount;

    @SerializedName("time_sale_date_week")
    private int timeSaleDateWeek;

    @SerializedName("time_sale_hour_day")
    private int timeSaleHourDay;

    @SerializedName("to_date")
    private long toDate;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("promotion_uid")
    private String promotionUid;

    @SerializedName("store_uid")
    private String storeUid;

    public String getPromotionUid() {
        return promotionUid;
    }

    public void setPromotionUid(String promotionUid) {
        this.promotionUid = promotionUid;
    }

    public String getStoreUid() {
        return storeUid;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    public boolean matchesSource(String sourceId) {
        // Null or empty input and a promotion with no combo id both fail before any split;
        // getComboId may return null, which TextUtils.isEmpty accepts.
        if(TextUtils.isEmpty(sourceId) || TextUtils.isEmpty(getComboId())) {
            return false;
        }

        return containsCsvValue(sourceId, getComboId());
    }

    public boolean matchesType(String typeId) {
        if(TextUtils.isEmpty(typeId) || TextUtils.isEmpty(this.typeId)) {
            return false;
        }

        return containsCsvValue(typeId, this.typeId);
    }

    public boolean matchesItem(String itemId) {
        if(TextUtils.isEmpty(itemId) || TextUtils.isEmpty(this.itemId)) {
            return false;
        }

        return containsCsvValue(itemId, this.itemId);
    }

    /**
     * Needs a non-null csv; each token must equal value exactly, with no trimming or case folding.
     * Example: value 12 against 10,12,15 is true, value 1 is false, and 12 against "10, 12" is
     * false because the token is " 12".
     */
    public boolean containsCsvValue(String value, String csv) {
        String[] arr = csv.split(",");
        for (String s : arr) {
            if (value.equals(s)) {
                return true;
            }
        }

        return false;
    }

    public boolean isValidDayOfWeek() {
        if(this.timeSaleDateWeek == 0) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // Weekday bit is 2 to the power DAY_OF_WEEK, so Sunday is 2 and Saturday is 128; a zero
        // mask returns above without reading the clock.
        double pow = Math.pow(2, (double) day);
        return ((long) pow & timeSaleDateWeek) > 0;
    }

    public boolean isValidHourOfDay() {
        if(this.timeSaleHourDay == 0) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Hour bit is 2 to the power HOUR_OF_DAY; at 09:00 the mask must contain 512.
        double pow = Math.pow(2, (double) hour);
        return ((long) pow & timeSaleHourDay) > 0;
    }

    public boolean isPercentDiscount() {
        if(DISCOUNT_TYPE_PERCENT.equals(this.discountType)) {
            return true;
        }

        return false;
    }

    /**
     * getter
     */
    public int getActive() {
        return active;
    }

    public String getComboId() {
        // A null extraData, which setExtraData leaves when Gson parses null input, gives an empty
        // string instead of a NullPointerException.
        if (extraData != null) {
            return extraData.getComboId();
        }
        return "";
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return discountId;
    }

    public String getDiscountType() {
        return discountType;
    }

    public long getFromDate() {
        return fromDate;
    }

    public int getIsAll() {
        return isAll;
    }

    public int getIsItem() {
        return isItem;
    }

    public int getIsType() {
        return isType;
    }

    public String getItemId() {
        return itemId;
    }

    public String getExtraDataJson() {
        // Serializes the current ComboInfo, sources list and is_combo flag included, into JSON
        // text that setExtraData can read back.
        return App.getInstance().getGson().toJson(extraData);
    }

    public double getOtsDiscount() {
        return otsDiscount;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public String getDiscountBySourceId() {
        return discountBySourceId;
    }

    public double getTaDiscount() {
        return taDiscount;
    }

    public int getTimeSaleDateWeek() {
        return timeSaleDateWeek;
    }

    public int getTimeSaleHourDay() {
        return timeSaleHourDay;
    }

    public long getToDate() {
        return toDate;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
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

    public void setId(String discountId) {
        this.discountId = discountId;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setExtraData(String extraData) {
        try {
            // On malformed JSON the exception is printed and the previous extraData is kept, so a
            // bad string leaves the old combo data in place.
            this.extraData = App.getInstance().getGson().fromJson(extraData, ComboInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public void setIsAll(int isAll) {
        this.isAll = isAll;
    }

    public void setIsItem(int isItem) {
        this.isItem = isItem;
    }

    public void setIsType(int isType) {
        this.isType = isType;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setOtsDiscount(double otsDiscount) {
        this.otsDiscount = otsDiscount;
    }

    public void setPromotionId(String promotionId) {
        this.promotionId = promotionId;
    }

    public void setPromotionName(String promotionName) {
        this.promotionName = promotionName;
    }

    public void setDiscountBySourceId(String discountBySourceId) {
        this.discountBySourceId = discountBySourceId;
    }

    public void setTaDiscount(double taDiscount) {
        this.taDiscount = taDiscount;
    }

    public void setTimeSaleDateWeek(int timeSaleDateWeek) {
        this.timeSaleDateWeek = timeSaleDateWeek;
    }

    public void setTimeSaleHourDay(int timeSaleHourDay) {
        this.timeSaleHourDay = timeSaleHourDay;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }
}
