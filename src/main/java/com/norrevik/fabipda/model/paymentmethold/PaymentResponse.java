package com.norrevik.fabipda.model.paymentmethold;

import json.JsonKey;

import java.io.Serializable;

public class PaymentResponse implements Serializable {
    @JsonKey("message")
    private String message;

    @JsonKey("payment_method")
    private String paymentMethod;

    @JsonKey("brand_id")
    private String brandId;

    @JsonKey("store_id")
    private String storeId;

    @JsonKey("trans_id")
    private String transId;

    @JsonKey("order_info")
    private String orderInfo;

    @JsonKey("order_id")
    private String orderId;

    @JsonKey("amount")
    private double amount;

    @JsonKey("response_time")
    private long responseTime;

    @JsonKey("sale_id_pos")
    private String saleIdPos;

    /**
     * Copies the snake_case response into the camelCase PaymentResult. message, brandId and
     * storeId are not copied and stay null in the result.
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
