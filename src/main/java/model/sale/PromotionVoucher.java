/*
 * Describes a promotion voucher as received in JSON, with each field bound by Gson to its
 * SerializedName key. Besides three getters, its one piece of logic is appliesTo, which decides
 * whether the voucher can be used from a given app by checking the apply_source text.
 */
package model.sale;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.model.store.PosStore;

import java.io.Serializable;
import java.util.ArrayList;

public class PromotionVoucher implements Serializable {
    @SerializedName("id")
    private long voucherId;
    @SerializedName("voucher_code")
    private String voucherCode;
    @SerializedName("many_times_code")
    private String manyTimesCode;
    @SerializedName("quantity_per_day")
    private int quantityPerDay;
    @SerializedName("discount_amount")
    private double discountAmount;
    @SerializedName("discount_extra")
    private double discountExtra;
    @SerializedName("discount_type")
    private int discountType;
    @SerializedName("amount_order_over")
    private double amountOrderOver;
    @SerializedName("number_holding")
    private long numberHolding;
    @SerializedName("number_bought")
    private long numberBought;
    @SerializedName("time_hour_day")
    private long timeHourDay;
    @SerializedName("time_hour_day_beautiful")
    private String timeHourDayBeautiful;
    @SerializedName("time_date_week")
    private int timeDateWeek;
    @SerializedName("voucher_description")
    private String voucherDescription;
    @SerializedName("is_all_item")
    private int isAllItem;
    @SerializedName("item_type_id_list")
    private String itemTypeIdList;
    @SerializedName("date_start")
    private String dateStart;
    @SerializedName("date_end")
    private String dateEnd;
    @SerializedName("status")
    private int status;
    @SerializedName("active")
    private int active;
    @SerializedName("pos_id")
    private long posId;
    @SerializedName("pos_parent")
    private String posParent;
    @SerializedName("date_created")
    private String dateCreated;
    @SerializedName("date_updated")
    private String dateUpdated;
    @SerializedName("apply_source")
    private String applySource;
    @SerializedName("affiliate_discount_type")
    private int affiliateDiscountType;
    @SerializedName("affiliate_discount_amount")
    private double affiliateDiscountAmount;
    @SerializedName("affiliate_discount_extra")
    private double affiliateDiscountExtra;
    @SerializedName("affiliate_id")
    private long affiliateId;
    @SerializedName("dm_pos")
    private PosStore posDevice;
    /**
     * Starts as an empty list, so it stays non-null when the JSON has no list_pos key, since Gson
     * builds the object through the implicit no-arg constructor and keeps field initializers.
     */
    @SerializedName("list_pos")
    private ArrayList<Object> listPos = new ArrayList<>();
    @SerializedName("voucher_campaign_name")
    private String voucherCampaignName;
    @SerializedName("manager_id")
    private long managerId;
    @SerializedName("manager_name")
    private String managerName;

    public String getVoucherCampaignName() {
        return voucherCampaignName;
    }

    public String getManyTimesCode() {
        return manyTimesCode;
    }

    public String getVoucherDescription() {
        return voucherDescription;
    }

    /**
     * Returns true when either string is empty, so a voucher without apply_source fits every app
     * and a caller without a name is let through. Otherwise it is a plain substring test:
     * applySource "shop,kiosk" with appName "kiosk" gives true, and so would appName "kio".
     */
    public boolean appliesTo(String appName) {
        // TextUtils.isEmpty treats null and "" alike, so a missing apply_source key counts as
        // empty.
        if(TextUtils.isEmpty(applySource)) return true;
        if(TextUtils.isEmpty(appName)) return true; // assume to apply to all apps
        return applySource.contains(appName);
    }
}
