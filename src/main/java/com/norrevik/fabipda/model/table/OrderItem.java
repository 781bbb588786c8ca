/*
 * Pairs an item id with a quantity, read from item_id and quantity; TableLayout keeps a list of
 * these as the table's set-up items.
 */
package com.norrevik.fabipda.model.table;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderItem implements Serializable {

    @SerializedName("item_id")
    private String itemId;

    @SerializedName("quantity")
    private double quantity;

    public String getItemId() {
        return itemId;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * The quantity is a double, so fractional amounts are kept as given.
     */
    public OrderItem(String itemId, double quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }
}
