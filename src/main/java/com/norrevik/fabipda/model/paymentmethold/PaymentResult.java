/*
 * One received payment charge, with its amount, ids, order info and method under mostly camelCase
 * JSON names. Values arrive either through the setters, as PaymentResponse.toPaymentResult fills
 * them, or straight from JSON. The later getters are aliases, and status falls back to SUCCESS
 * when it is absent.
 */
package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentResult implements Serializable {

    @SerializedName("message")
    private String message;

    @SerializedName("paymentMethod")
    private String paymentMethod;

    @SerializedName("brandId")
    private String brandId;

    @SerializedName("storeId")
    private String storeId;

    @SerializedName("transId")
    private String transId;

    @SerializedName("orderInfo")
    private String orderInfo;

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("amount")
    private double amount;

    @SerializedName("responseTime")
    private long responseTime;

    /**
     * Unlike the keys around it, this one is snake_case, matching the name PaymentResponse uses.
     */
    @SerializedName("sale_id_pos")
    private String saleIdPos;

    public double getAmount() {
        return amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderInfo() {
        return orderInfo;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getSaleIdPos() {
        return saleIdPos;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public String getTransId() {
        return transId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderInfo(String orderInfo) {
        this.orderInfo = orderInfo;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setSaleIdPos(String saleIdPos) {
        this.saleIdPos = saleIdPos;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    /**
     * The POS sale the charge was already used for; empty while it is free.
     */
    public String getOrderCode() {
        // getSaleRef returns this same field.
        return saleIdPos;
    }

    /**
     * The partner code is the payment method string, not a separate field.
     */
    public String getPartnerCode() {
        return paymentMethod;
    }

    /**
     * getTraceNo and getTranNo both return transId.
     */
    public String getTraceNo() {
        return transId;
    }

    /**
     * Declared apart from the other fields but serialized the same way, under status. It has no
     * setter, so only JSON fills it.
     */
    @SerializedName("status")
    private String status;

    /**
     * A listed charge is money already received, so it counts as SUCCESS unless the server says
     * otherwise.
     */
    public String getStatus() {
        // Any non-null value from the server is returned as it is.
        return status != null ? status : "SUCCESS";
    }

    public String getSaleRef() {
        return saleIdPos;
    }

    public String getTranNo() {
        return transId;
    }
}
