/*
 * Describes one payment method as read from JSON: its code, name, fee settings, type, image and
 * owner ids. The boolean helpers turn the numeric fields into checks, with payment type 4 meaning
 * a QR payment and fee type 1 meaning a flat fee. The later methods are aliases over the same
 * fields. getMomoStaticQr is the one place that reaches outside the object, asking the app's
 * network layer for a method by code.
 */
package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.app.App;

public class PaymentMethod {
    /**
     * The first code, COD, matches the starting value of paymentMethodId.
     */
    public static final String[] PAYMENT_METHOD_CODES = {"COD", "ATM", "MASTER", "VISA", "TRANSFER", "MOMOQR4", "VNPAYQR4"};

    @SerializedName("id")
    private String id;

    @SerializedName("payment_method_id")
    private String paymentMethodId = "COD";

    @SerializedName("payment_method_name")
    private String paymentMethodName = "";

    @SerializedName("description")
    private String description = "";

    @SerializedName("payment_type")
    private int paymentType;

    @SerializedName("sort")
    private String sort;

    @SerializedName("payment_fee_type")
    private int paymentFeeType = 0;

    @SerializedName("payment_fee_extra")
    private double paymentFeeExtra;

    @SerializedName("image_path")
    private String imagePath;

    /**
     * A method starts active (1) unless something sets it otherwise.
     */
    @SerializedName("active")
    private int active = 1;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("store_uid")
    private String storeUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("created_by")
    private String createdBy;

    @SerializedName("updated_by")
    private String updatedBy;

    @SerializedName("is_fb")
    private int isFb = 0;

    private boolean loaded = false;

    /**
     * Looks up the method with code MOMO_STATIC_QR. When the network layer has none, it builds a
     * new method whose id and name are both that code, with every other field at its default. The
     * fallback is not stored, so each such call returns a fresh object.
     */
    public static PaymentMethod getMomoStaticQr() {
        String key = "MOMO_STATIC_QR";
        PaymentMethod method = App.getInstance().getNetBussiness().getPaymentMethodByCode(key);
        if (method == null) {
            method = new PaymentMethod();
            method.setPaymentMethodId(key);
            method.setPaymentMethodName(key);
        }
        return method;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public void setPaymentFeeType(int paymentFeeType) {
        this.paymentFeeType = paymentFeeType;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public int getActive() {
        return active;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getIsFb() {
        return isFb;
    }

    public double getPaymentFeeExtra() {
        return paymentFeeExtra;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public int getPaymentFeeType() {
        return paymentFeeType;
    }

    public String getSort() {
        return sort;
    }

    /**
     * Only fee type 1 counts as flat; the default 0 and any other number do not.
     */
    public boolean isPaymentFeeFlat() {
        return paymentFeeType == 1;
    }

    /**
     * Only payment type 4 counts; the default 0 does not.
     */
    public boolean isQrPayment() {
        return paymentType == 4;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setIsFb(int isFb) {
        this.isFb = isFb;
    }

    public void setPaymentFeeExtra(double paymentFeeExtra) {
        this.paymentFeeExtra = paymentFeeExtra;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setPaymentMethodName(String paymentMethodName) {
        this.paymentMethodName = paymentMethodName;
    }

    // Other names used by the payment screens.

    public String getCode() {
        return paymentMethodId;
    }

    public String getName() {
        return paymentMethodName;
    }

    public int getType() {
        return paymentType;
    }

    /**
     * isDynamicQr and isWalletQr both defer to isQrPayment, so they return the same answer for
     * every method.
     */
    public boolean isDynamicQr() {
        return isQrPayment();
    }

    public boolean isWalletQr() {
        return isQrPayment();
    }

    /**
     * Fee rate of the method, e.g. 0.02 for 2 %.
     */
    public double getFeeRate() {
        return paymentFeeExtra;
    }

    /**
     * getFeeRate, getPaymentFee and setPaymentFee all use paymentFeeExtra, the field
     * getPaymentFeeExtra reads.
     */
    public double getPaymentFee() {
        return paymentFeeExtra;
    }

    public void setPaymentFee(double paymentFee) {
        this.paymentFeeExtra = paymentFee;
    }

    /**
     * 1 when the fee is charged to the customer on top of the amount due.
     */
    public int getFeeMode() {
        return paymentFeeType;
    }

    /**
     * getFeeMode and getFeeType both return paymentFeeType. isFeeShown and isChargeFee both come
     * down to the fee type being 1.
     */
    public int getFeeType() {
        return paymentFeeType;
    }

    public boolean isFeeShown() {
        return isPaymentFeeFlat();
    }

    public boolean isChargeFee() {
        return isPaymentFeeFlat();
    }

    public String getImage() {
        return imagePath;
    }

    public void setImage(String image) {
        this.imagePath = image;
    }

    /**
     * Gives the same result as getMomoStaticQr, including its lookup and fallback.
     */
    public static PaymentMethod createStaticMomo() {
        return getMomoStaticQr();
    }
}
