package app.pos.model;

import json.JsonKey;

import com.norrevik.fabipda.model.sale.Sale;

import java.io.Serializable;

/**
 * Only filled by deserialization; success stays false when the key is absent.
 */
public class SaleResult implements Serializable {
    @JsonKey("sale")
    private Sale sale;
    @JsonKey("order")
    private OrderInfo order;
    @JsonKey("success")
    private boolean success;

    public Sale getSale() {
        return sale;
    }

    public OrderInfo getOrder() {
        return order;
    }

    public boolean isSuccess() {
        return success;
    }
}
