/*
 * A payment result in the form one response carries it, under snake_case JSON names.
 * toPaymentResult converts it into the camelCase PaymentResult form.
 */
package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentResponse implements Serializable {
    @SerializedName("message")
    private String message;

    @SerializedName("payment_method")
    private String paymentMethod;

    @SerializedName("brand_id")
    private String brandId;

    @SerializedName("store_id")
    private String storeId;

    @SerializedName("trans_id")
    private String transId;

    @SerializedName("order_info")
    private String orderInfo;

    @SerializedName("order_id")
    private String orderId;

    @SerializedName("amount")
    private double amount;

    @SerializedName("response_time")
    private long responseTime;

    @SerializedName("sale_id_pos")
    private String saleIdPos;

    /**
     * Copies the amount, response time, transaction, order and POS sale ids, order info and
     * payment method. The message, brand id and store id are not copied, since PaymentResult has
     * no setters for them.
     */
    public PaymentResult toPaymentResult() {
        PaymentResult result = new PaymentResult();
        result.setAmount(amount);
        result.setResponseTime(responseTime);
        result.setTransId(transId);
        result.setOrderId(orderId);
        result.setSaleIdPos(saleIdPos);
        result.setOrderInfo(orderInfo);
        result.setPaymentMethod(paymentMethod);
        return result;
    }
}
