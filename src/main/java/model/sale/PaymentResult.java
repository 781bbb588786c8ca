package model.sale;

import json.JsonKey;

import java.io.Serializable;

/**
 * Payment outcome read from JSON: the transaction id and a message.
 */
public class PaymentResult implements Serializable {
    @JsonKey("tran_id")
    private String tranId;
    @JsonKey("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public String getTranId() {
        return tranId;
    }
}
