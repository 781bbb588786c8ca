package response;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.model.sale.SaleOrder;

import java.io.Serializable;

public class Payment implements Serializable {
    /**
     * SerializedName gives the wire name. The amount is a double, so it carries floating-point rounding.
     */
    @SerializedName("payment_amount")
    private double paymentAmount;
    @SerializedName("sale")
    private SaleOrder sale;

    public double getPaymentAmount() {
        return paymentAmount;
    }

    public SaleOrder getSale() {
        return sale;
    }
}
