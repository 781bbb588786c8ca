package model.sale;

import android.text.TextUtils;

import json.JsonKey;

import com.norrevik.fabipda.model.store.PosStore;

import java.io.Serializable;
import java.util.ArrayList;

public class PromotionVoucher implements Serializable {
    @JsonKey("id")
    private long voucherId;
    @JsonKey("voucher_code")
    private String voucherCode;
    @JsonKey("many_times_code")
    private String manyTimesCode;
    @JsonKey("quantity_per_day")
    private int quantityPerDay;
    @JsonKey("discount_amount")
    private double discountAmount;
    @JsonKey("discount_extra")
    private double discountExtra;
    @JsonKey("discount_type")
    private int discountType;
    @JsonKey("amount_order_over")
    private double amountOrderOver;
    @JsonKey("number_holding")
    private long numberHolding;
    @JsonKey("number_bought")
    private long numberBought;
    @JsonKey("time_hour_day")
    private long timeHourDay;
    @JsonKey("time_hour_day_beautiful")
    private String timeHourDayBeautiful;
    @JsonKey("time_date_week")
    private int timeDateWeek;
    @JsonKey("voucher_description")
    private String voucherDescription;
    @JsonKey("is_all_item")
    private int isAllItem;
    @JsonKey("item_type_id_list")
    private String itemTypeIdList;
    @JsonKey("date_start")
    private String dateStart;
    @JsonKey("date_end")
    private String dateEnd;
    @JsonKey("status")
    private int status;
    @JsonKey("active")
    private int active;
    @JsonKey("pos_id")
    private long posId;
    @JsonKey("pos_parent")
    private String posParent;
    @JsonKey("date_created")
    private String dateCreated;
    @JsonKey("date_updated")
    private String dateUpdated;
    @JsonKey("apply_source")
    private String applySource;
    @JsonKey("affiliate_discount_type")
    private int affiliateDiscountType;
    @JsonKey("affiliate_discount_amount")
    private double affiliateDiscountAmount;
    @JsonKey("affiliate_discount_extra")
    private double affiliateDiscountExtra;
    @JsonKey("affiliate_id")
    private long affiliateId;
    @JsonKey("dm_pos")
    private PosStore posDevice;
    /**
     * Starts as an empty list rather than null when the object is constructed.
     */
    @JsonKey("list_pos")
    private ArrayList<Object> listPos = new ArrayList<>();
    @JsonKey("voucher_campaign_name")
    private String voucherCampaignName;
    @JsonKey("manager_id")
    private long managerId;
    @JsonKey("manager_name")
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
     * A null or empty applySource means the voucher is not limited to any app, and a null or empty
     * appName also counts as a match.
     */
    public boolean appliesTo(String appName) {
        if(TextUtils.isEmpty(applySource)) return true;
        if(TextUtils.isEmpty(appName)) return true; // assume to apply to all apps
        // This is a substring test, not list membership. With applySource "abc,def", the app name
        // "de" also matches.
        return applySource.contains(appName);
    }
}
