/*
 * Holds a payment reply's transaction id and message as read from JSON by Gson; the class offers
 * getters only.
 */
package model.sale;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PaymentResult implements Serializable {
    @SerializedName("tran_id")
    private String tranId;
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public String getTranId() {
        return tranId;
    }
}
