package com.norrevik.fabipda.model.paymentmethold;

import json.JsonKey;

import java.io.Serializable;

/**
 * Has no accessors, so its fields are reached only through JSON mapping or reflection.
 */
public class QrRequest implements Serializable {
    @JsonKey("requestId")
    private String requestId;

    @JsonKey("qrType")
    private String qrType;
}
