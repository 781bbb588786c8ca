package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Has no accessors, so its fields are reached only through JSON mapping or reflection.
 */
public class QrRequest implements Serializable {
    @SerializedName("requestId")
    private String requestId;

    @SerializedName("qrType")
    private String qrType;
}
