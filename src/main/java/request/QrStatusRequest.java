/*
 * Carries a transaction id and a payment method id; the SerializedName keys give them the JSON
 * names tran_id and payment_method_id.
 */
package request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of the QR payment status check.
 */
public class QrStatusRequest implements Serializable {
    @SerializedName("tran_id")
    private String tranId;
    @SerializedName("payment_method_id")
    private String paymentMethodId;

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }
}
