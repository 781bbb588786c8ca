/*
 * Keeps a created QR payment so it can be shown again: the QR text in data, the amount, the
 * creation time and the ids the sale and payment service use. isValidFor accepts it only for the
 * same amount within an hour of creation. The alias methods at the end read and write the same few
 * fields.
 */
package com.norrevik.fabipda.model.paymentmethold;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.app.App;

import java.io.Serializable;

public class PaymentTransaction implements Serializable {

    @SerializedName("payment_id")
    private String paymentId;

    @SerializedName("trace_id")
    private String traceId;

    @SerializedName("data")
    private String data;

    @SerializedName("tranid")
    private String tranId;

    @SerializedName("price")
    private double price;

    /**
     * Set at construction, so a record Gson builds through the default constructor keeps the parse
     * time when created_at is missing.
     */
    @SerializedName("created_at")
    private long createdAt = System.currentTimeMillis();

    @SerializedName("extra_data")
    private QrRequest extraData;

    public static PaymentTransaction fromJson(String json) {
        // Null or empty text returns null rather than an object, so callers must check.
        if (TextUtils.isEmpty(json)) return null;
        return App.getInstance().getGson().fromJson(json, PaymentTransaction.class);
    }

    /**
     * Appends "1" on each call and returns the new value, so "T7" becomes "T71" and then "T711". A
     * null traceId becomes "null1".
     */
    public String nextTraceId() {
        traceId = traceId + "1";
        return traceId;
    }

    public String getData() {
        return data;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTranId() {
        return tranId;
    }

    public boolean isRecent() {
        // 3600000 ms is one hour. The comparison is strict, so at exactly one hour after createdAt
        // the record no longer counts as recent.
        return createdAt + 3600000 > System.currentTimeMillis();
    }

    public boolean isMatchingPrice(double price) {
        // Needs non-empty QR data, an exactly equal amount (double ==) and a recent record. For
        // example, 50000 stored 59 minutes ago matches 50000 but not 50000.5.
        return !TextUtils.isEmpty(data) && price == this.price && isRecent();
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setExtraData(QrRequest extraData) {
        this.extraData = extraData;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    // Other names used by the payment screens. The sale's transaction id is the order id, the
    // trace id is the transaction or QR id given back by the payment service, and the request id
    // is kept with the QR request data.

    public String getSaleTranId() {
        return tranId;
    }

    public void setSaleTranId(String saleTranId) {
        this.tranId = saleTranId;
    }

    public String getOrderId() {
        return tranId;
    }

    public void setOrderId(String orderId) {
        this.tranId = orderId;
    }

    public void setMethodId(String methodId) {
        this.paymentId = methodId;
    }

    public void setAmount(double amount) {
        this.price = amount;
    }

    public void setCreatedTime(long createdTime) {
        this.createdAt = createdTime;
    }

    public String getQrData() {
        return data;
    }

    public void setQrData(String qrData) {
        this.data = qrData;
    }

    public String getQrContent() {
        return data;
    }

    public void setQrContent(String qrContent) {
        this.data = qrContent;
    }

    /**
     * getTransId and getQrId read traceId, while getOrderId and getSaleTranId read tranId.
     */
    public String getTransId() {
        return traceId;
    }

    public void setTransId(String transId) {
        this.traceId = transId;
    }

    public String getQrId() {
        return traceId;
    }

    public void setQrId(String qrId) {
        this.traceId = qrId;
    }

    public String getRequestId() {
        return extraData == null ? null : extraData.getRequestId();
    }

    /**
     * Creates the QrRequest on first use so the id has somewhere to go. getRequestId returns null
     * until then.
     */
    public void setRequestId(String requestId) {
        if (extraData == null) {
            extraData = new QrRequest();
        }
        extraData.setRequestId(requestId);
    }

    /**
     * A stored QR can be shown again for the same amount within the hour.
     */
    public boolean isValidFor(double amount) {
        return isMatchingPrice(amount);
    }

    /**
     * Writes the same field as setMethodId and setPaymentId.
     */
    public void setMethodCode(String methodCode) {
        this.paymentId = methodCode;
    }
}
