/*
 * Describes a sale source mapped from JSON by Gson, with its partner settings nested as a
 * PaymentPartner in extraData. Derived checks such as getCommission, isPostpaid and hasPartner
 * read extraData and give a neutral result when it is null. fromJson and toJson convert only
 * extraData through the app-wide Gson instance, so a round trip keeps the partner data but none of
 * the source's own fields.
 */
package salemodel;

import com.norrevik.fabipda.app.App;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class SaleSource implements Serializable {
    /**
     * This is a mutable static that the constructor reads, so changing it affects only instances
     * created afterwards.
     */
    public static String defaultType = "delivery";

    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "source_id")
    private String sourceId;

    @SerializedName(value = "source_name")
    private String sourceName;

    @SerializedName(value = "description")
    private String description;

    @SerializedName(value = "brand_uid")
    private String brandUid;

    @SerializedName(value = "company_uid")
    private String companyUid;

    @SerializedName(value = "store_uid")
    private String storeUid;

    @SerializedName(value = "extra_data")
    private PaymentPartner extraData;

    @SerializedName(value = "active")
    private int active = 1;

    /**
     * Has no SerializedName annotation. Every instance starts with a single entry, defaultType.
     */
    private ArrayList types = new ArrayList();

    @SerializedName(value = "partner_config")
    private int partnerConfig = 0;

    public SaleSource() {
        // Runs on each no-arg construction, which gives a fresh list one entry.
        types.add(defaultType);
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public double getCommission() {
        // A source without extraData reports zero commission rather than failing.
        if (extraData == null) return 0.00;
        else return extraData.getCommission();
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PaymentPartner getExtraData() {
        return extraData;
    }

    public void fromJson(String json) {
        try {
            // Only extraData is replaced; this object's own fields stay as they are. If parsing
            // fails, the exception is printed and extraData is cleared.
            this.extraData = App.getInstance().getGson().fromJson(json, PaymentPartner.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            this.extraData = null;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPartnerConfig() {
        return partnerConfig;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setPartnerConfig(int partnerConfig) {
        this.partnerConfig = partnerConfig;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public boolean isPostpaid() {
        // The match is exact and case-sensitive, so "postpaid" returns false.
        if (extraData == null) return false;
        else return "POSTPAID".equals(extraData.getPaymentType());
    }

    public boolean isPartnerConfigEnabled() {
        // Only the exact value 1 enables it; the default of 0 leaves it disabled.
        return partnerConfig == 1;
    }

    public String toJson() {
        // Only the partner object is serialized, never the SaleSource itself.
        return App.getInstance().getGson().toJson(extraData);
    }

    /**
     * True when the source settles through its own payment method.
     */
    public boolean hasPartner() {
        // An empty payment method id counts the same as no partner.
        return extraData != null && !android.text.TextUtils.isEmpty(extraData.getPaymentMethodId());
    }

    public PaymentPartner getPartner() {
        // Returns the same reference as getExtraData, so changes made through either are shared.
        return extraData;
    }

    public boolean hasPaymentPartner() {
        // Alias of hasPartner with identical results.
        return hasPartner();
    }

    public PaymentPartner getPaymentPartner() {
        return extraData;
    }
}
