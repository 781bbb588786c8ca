/*
 * Holds a payment partner's settings as Gson maps them from snake_case JSON keys, including
 * commission, payment method and a marketing cost. The marketing cost is limited by a date range,
 * a weekday bitmask and an hour bitmask. The three isValid/isWithin checks read the current clock
 * on each call and are independent of each other.
 */
package salemodel;

import com.norrevik.fabipda.model.promotion.Promotion;

import java.io.Serializable;
import java.util.Calendar;

import com.google.gson.annotations.SerializedName;

public class PaymentPartner implements Serializable {
    @SerializedName(value = "commission")
    private double commission;
    @SerializedName(value = "payment_type")
    private String paymentType;
    @SerializedName(value = "payment_method_name")
    private String paymentMethodName;
    @SerializedName(value = "payment_method_id")
    private String paymentMethodId;
    @SerializedName(value = "require_tran_no")
    private int requireTranNo;

    @SerializedName(value = "marketing_partner_cost")
    public double marketingPartnerCost;
    @SerializedName(value = "marketing_partner_cost_from_date")
    private long marketingPartnerCostFromDate;
    @SerializedName(value = "marketing_partner_cost_to_date")
    private long marketingPartnerCostToDate;
    @SerializedName(value = "marketing_partner_cost_date_week")
    private long marketingPartnerCostDateWeek;
    @SerializedName(value = "marketing_partner_cost_hour_day")
    private long marketingPartnerCostHourDay;
    @SerializedName(value = "marketing_partner_cost_type")
    public String marketingPartnerCostType = Promotion.DISCOUNT_TYPE_PERCENT;
    @SerializedName(value = "voucher_run_partner")
    private String voucherRunPartner;
    @SerializedName(value = "use_order_online")
    private int useOrderOnline;

    @SerializedName(value = "not_show_partner_bill")
    private int notShowPartnerBill = 0;

    public double getCommission() {
        return commission;
    }

    public double getMarketingPartnerCost() {
        return marketingPartnerCost;
    }

    public String getMarketingPartnerCostType() {
        return marketingPartnerCostType;
    }

    public int getNotShowPartnerBill() {
        return notShowPartnerBill;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getVoucherRunPartner() {
        return voucherRunPartner;
    }

    public boolean isWithinDateRange() {
        long l = System.currentTimeMillis();
        // Both bounds are inclusive and are compared with System.currentTimeMillis(). If both are
        // left at 0, the result is false.
        return marketingPartnerCostToDate >= l && l >= marketingPartnerCostFromDate;
    }


    // The week-day and hour masks hold one bit per calendar value; 0 means no restriction.
    public boolean isValidForWeekDay() {
        // The tested bit is 2^DAY_OF_WEEK, and Calendar numbers days 1 (Sunday) to 7, so bit 0 is
        // never used. Example: a mask of 6 allows Sunday (2) and Monday (4).
        if (marketingPartnerCostDateWeek == 0L) return true;
        else return ((long) Math.pow(2, Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) & marketingPartnerCostDateWeek) > 0L;
    }

    public boolean isValidForHourOfDay() {
        // HOUR_OF_DAY runs from 0 to 23, so bits 0 to 23 are used; hour 14 tests 16384.
        if (marketingPartnerCostHourDay == 0L) return true;
        else return ((long) Math.pow(2, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) & marketingPartnerCostHourDay) > 0L;
    }

    public boolean requiresTranNo() {
        // Only the exact value 1 counts as required.
        return requireTranNo == 1;
    }


    public String getPaymentMethodCode() {
        // Returns the same paymentMethodId as getPaymentMethodId.
        return paymentMethodId;
    }
}
