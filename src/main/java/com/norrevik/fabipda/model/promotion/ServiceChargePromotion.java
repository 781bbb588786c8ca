/*
 * Describes a service charge rule: a charge amount with a type, an order amount range, a date
 * window, membership settings, hour and weekday bitmasks, and a PromotionScope limiting it to
 * areas, tables or sources. Eligibility is exposed through isAmountInRange, the hour and weekday
 * checks, which read the device clock when called, and the restriction and contains checks. The
 * scope travels as JSON text through setExtraData and getExtraDataJson with the application's
 * shared Gson instance, and getDescription is read from that scope rather than from a field here.
 */
package com.norrevik.fabipda.model.promotion;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import java.io.Serializable;
import java.util.Calendar;

public class ServiceChargePromotion implements Serializable {

    @SerializedName("id")
    protected String chargeId;

    @SerializedName("active")
    protected int active = 1;

    @SerializedName("from_date")
    protected long fromDate;

    @SerializedName("to_date")
    protected long toDate;

    /**
     * Both bounds default to 0, so with neither set isAmountInRange accepts only an amount of
     * exactly 0.
     */
    @SerializedName("from_amount")
    protected double fromAmount = 0;

    @SerializedName("to_amount")
    protected double toAmount = 0;

    @SerializedName("charge_type")
    protected String chargeType;

    @SerializedName("service_charge")
    protected double serviceCharge;

    @SerializedName("membership_type_id")
    private String membershipTypeId;

    @SerializedName("is_membership")
    protected int isMembership;

    /**
     * Same bit encoding as Promotion and Coupon: the bit worth 2 to the power of the current hour
     * or weekday, with 0 meaning no limit.
     */
    @SerializedName("time_sale_hour_day")
    private int timeSaleHourDay;

    @SerializedName("time_sale_date_week")
    private int timeSaleDateWeek;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("store_uid")
    private String storeUid;

    /**
     * Starts as an empty scope with every flag 0, so all three restriction checks return false
     * until scope data is set.
     */
    @SerializedName("extra_data")
    private PromotionScope extraData = new PromotionScope();

    @SerializedName("created_by")
    private String createdBy;

    @SerializedName("updated_by")
    private String updatedBy;

    public boolean isAmountInRange(double amount) {
        // Both bounds inclusive. Example: with fromAmount 100 and toAmount 500, amounts 100 and
        // 500 pass and 500.01 fails.
        if(amount >= getFromAmount()
                && amount <= getToAmount()) {
            return true;
        }

        return false;
    }

    public boolean isValidDayOfWeek() {
        if(this.timeSaleDateWeek == 0) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        // Example: on a Wednesday DAY_OF_WEEK is 4, giving bit 16, so a mask of 16 limits the
        // charge to Wednesdays.
        double pow = Math.pow(2, (double) day);
        return ((long) pow & timeSaleDateWeek) > 0;
    }

    public boolean isValidHourOfDay() {
        if(this.timeSaleHourDay == 0) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // At 22:00 the bit is 2 to the 22, which is 4194304, still within the int mask.
        double pow = Math.pow(2, (double) hour);
        return ((long) pow & timeSaleHourDay) > 0;
    }

    public boolean isPercentType() {
        // True only for the exact text PERCENT; a null chargeType gives false.
        return Promotion.DISCOUNT_TYPE_PERCENT.equals(this.chargeType);
    }

    public boolean isAreaRestricted() {
        // A null scope, which setExtraData leaves when Gson parses null input, means no
        // restriction of any kind.
        if(extraData == null) {
            return false;
        }

        return extraData.getIsArea() == 1;
    }

    public boolean isSourceRestricted() {
        if(extraData == null) {
            return false;
        }

        return extraData.getIsSource() == 1;
    }

    public boolean isTableRestricted() {
        if(extraData == null) {
            return false;
        }

        return extraData.getIsTable() == 1;
    }

    public boolean containsTableId(String tableId) {
        // Unlike the restriction checks this reads extraData without a null test, so it needs a
        // non-null scope; call isTableRestricted first. Each stored id is compared with equals.
        return extraData.getTableIds().indexOf(tableId) != -1;
    }

    public boolean containsAreaId(String areaId) {
        // Same precondition as containsTableId, paired with isAreaRestricted.
        return extraData.getAreaIds().indexOf(areaId) != -1;
    }

    public boolean containsSourceId(String sourceId) {
        // Same precondition, paired with isSourceRestricted.
        return extraData.getSourceIds().indexOf(sourceId) != -1;
    }

    /**
     * setter
     */
    public void setActive(int active) {
        this.active = active;
    }

    public void setChargeType(String chargeType) {
        this.chargeType = chargeType;
    }

    public void setExtraData(String extraData) {
        try {
            // Malformed JSON is printed and ignored, keeping the previous scope; a null result
            // from Gson replaces it with null, which the restriction checks and getDescription
            // tolerate.
            this.extraData = App.getInstance().getGson().fromJson(extraData, PromotionScope.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFromAmount(double fromAmount) {
        this.fromAmount = fromAmount;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public void setChargeId(String chargeId) {
        this.chargeId = chargeId;
    }

    public void setIsMembership(int isMembership) {
        this.isMembership = isMembership;
    }

    public void setMembershipTypeId(String membershipTypeId) {
        this.membershipTypeId = membershipTypeId;
    }

    public void setServiceCharge(double serviceCharge) {
        this.serviceCharge = serviceCharge;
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

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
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

    public String getChargeType() {
        return chargeType;
    }

    public String getDescription() {
        // The description comes from the scope's desciption key; a null scope gives an empty
        // string.
        if(this.extraData == null) {
            return "";
        }

        return extraData.getDescription();
    }

    public double getFromAmount() {
        return fromAmount;
    }

    public long getFromDate() {
        return fromDate;
    }

    public String getChargeId() {
        return chargeId;
    }

    public int getIsMembership() {
        return isMembership;
    }

    public String getExtraDataJson() {
        // Serializes the current scope back to JSON text in the form setExtraData accepts.
        return App.getInstance().getGson().toJson(extraData);
    }

    public String getMembershipTypeId() {
        return membershipTypeId;
    }

    public double getServiceCharge() {
        return serviceCharge;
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

    public String getBrandUid() {
        return brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public String getStoreUid() {
        return storeUid;
    }

    /**
     * Assigns each argument without checks; brandId fills brandUid, and the scope stays the
     * default empty one until setExtraData runs.
     */
    public ServiceChargePromotion(String chargeId, long fromDate, long toDate, double fromAmount, double toAmount, double serviceCharge,
                                  String chargeType, int isMembership, int timeSaleHourDay, int timeSaleDateWeek, int active, String brandId, String storeUid, String companyUid, String membershipTypeId) {
        this.chargeId = chargeId;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.fromAmount = fromAmount;
        this.toAmount = toAmount;
        this.serviceCharge = serviceCharge;
        this.chargeType = chargeType;
        this.isMembership = isMembership;
        this.timeSaleHourDay = timeSaleHourDay;
        this.timeSaleDateWeek = timeSaleDateWeek;
        this.active = active;
        this.brandUid = brandId;
        this.storeUid = storeUid;
        this.companyUid = companyUid;
        this.membershipTypeId = membershipTypeId;
    }

    public ServiceChargePromotion() {
    }
}
