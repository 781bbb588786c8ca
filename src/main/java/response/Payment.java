package response;

import json.JsonKey;

import com.norrevik.fabipda.model.sale.SaleOrder;

import java.io.Serializable;

public class Payment implements Serializable {
    /**
     * JsonKey gives the wire name. The amount is a double, so it carries floating-point rounding.
     */
    @JsonKey("payment_amount")
    private double paymentAmount;
    @JsonKey("sale")
    private SaleOrder sale;

    public double getPaymentAmount() {
        return paymentAmount;
    }

    public SaleOrder getSale() {
        return sale;
    }
}
