/*
 * Carries a transaction id and a payment method as a Serializable body; the SerializedName keys
 * give them the JSON names tran_id and payment_method.
 */
package request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the wallet charge status check.
 */
public class ChargeCheckRequest implements Serializable {
    @SerializedName("tran_id")
    private String tranId;
    @SerializedName("payment_method")
    private String paymentMethod;

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
