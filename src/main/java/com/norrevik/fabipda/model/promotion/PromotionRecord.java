/*
 * Read-only view of a promotion record parsed from JSON; with no setters, values come only from
 * deserialization, and created_by, updated_by and partner_auto_gen are held without getters.
 */
package com.norrevik.fabipda.model.promotion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PromotionRecord implements Serializable {

    @SerializedName("id")
    private String recordId;

    /**
     * Starts at 1, so a record whose JSON omits active reads as active 1 rather than 0.
     */
    @SerializedName("active")
    private int active = 1;

    @SerializedName("description")
    private String description;

    @SerializedName("promotion_id")
    private String promotionId;

    @SerializedName("promotion_name")
    private String promotionName;

    @SerializedName("store_uid")
    private String storeUid;

    /**
     * Stays 0 when the key is absent from the JSON.
     */
    @SerializedName("partner_auto_gen")
    private int partnerAutoGen = 0;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("created_by")
    private String createdBy;

    @SerializedName("updated_by")
    private String updatedBy;

    /**
     * getter
     */
    public int getActive() {
        return active;
    }

    public String getDescription() {
        return description;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getPromotionId() {
        return promotionId;
    }

    public String getPromotionName() {
        return promotionName;
    }

    public String getStoreUid() {
        return storeUid;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }
}
