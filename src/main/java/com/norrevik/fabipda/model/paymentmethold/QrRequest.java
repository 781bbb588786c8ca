package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Request data returned with a created QR; qrType has no accessor and is only read from JSON.
 */
public class QrRequest implements Serializable {
    @SerializedName("requestId")
    private String requestId;

    @SerializedName("qrType")
    private String qrType;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
