/*
 * Holds a sale call's reply: the sale, the order info and a success flag. No setters exist, so the
 * fields are filled only when Gson reads the JSON. success stays false when the JSON has no
 * "success" key.
 */
package app.pos.model;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.model.sale.SaleOrder;

import java.io.Serializable;

public class SaleResult implements Serializable {
    @SerializedName("sale")
    private SaleOrder sale;
    @SerializedName("order")
    private OrderInfo order;
    @SerializedName("success")
    private boolean success;

    public SaleOrder getSale() {
        return sale;
    }

    public OrderInfo getOrder() {
        return order;
    }

    public boolean isSuccess() {
        return success;
    }
}
