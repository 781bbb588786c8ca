/*
 * One ordered line item from the server: item and type ids, name, user, price, quantity, note,
 * discount, FOC and package id. Quantities and amounts are doubles. Only getSubtotal computes
 * anything; every other method returns a field as it is.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderItem implements Serializable {
    @SerializedName("Item_Id")
    private String itemId = "";

    @SerializedName("Item_Name")
    private String itemName = "";

    @SerializedName("User_Id")
    private String userId = "";

    @SerializedName("Item_Type_Id")
    private String itemTypeId = "";

    @SerializedName("Price")
    private double price;

    @SerializedName("Quantity")
    private double quantity = 0;

    @SerializedName("Note")
    private String note = "";

    @SerializedName("Discount")
    private double discount = 0;

    @SerializedName("Foc")
    private double foc = 0;

    @SerializedName("Package_Id")
    private String packageId = "";

    public OrderItem() {
    }

    public double getDiscount() {
        return discount;
    }

    /**
     * Multiplies discount, quantity and price, then rounds to the nearest whole number with
     * Math.round. For example, discount 0.9, quantity 2 and price 15.5 give 27.9, which becomes
     * 28.0. Because discount is a factor, its default of 0 makes the subtotal 0.
     */
    public double getSubtotal(){
        return Math.round(discount *quantity * price);
    }

    public String getItemName() {
        return itemName;
    }

    public String getPackageId() {
        return packageId;
    }

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public String getNote() {
        return note;
    }
}
