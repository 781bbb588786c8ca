/*
 * Describes one line of an order, mapped to JSON by Gson: an item's id, type, name, parent, price,
 * quantity, discount, note and package id. getLineTotal combines price, quantity and discount into
 * one rounded figure. isPackageComponent classifies the line by the prefix of its package id.
 */
package app.order.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SaleItem implements Serializable {

    @SerializedName("item_type_id")
    private String itemTypeId;
    @SerializedName("item_id")
    private String itemId;
    @SerializedName("item_name")
    private String itemName;
    @SerializedName("parent_id")
    private String parentId;
    /**
     * Both start at 0, so a line built without setting them has a getLineTotal of 0.
     */
    @SerializedName("discount")
    private double discount = 0;
    @SerializedName("quantity")
    private double quantity = 0;
    @SerializedName("price")
    private double price;
    /**
     * The note and the package id default to empty strings, so a missing key gives "" rather than
     * null.
     */
    @SerializedName("note")
    private String note = "";
    @SerializedName("is_eat_with")
    private int eatWith = 0;
    @SerializedName("created_at")
    private long createdAt = 0;
    @SerializedName("package_id")
    private String packageId = "";
    @SerializedName("amount")
    private double amount;

    public double getDiscount() {
        return discount;
    }

    /**
     * Multiplies discount, quantity and price and rounds to the nearest whole number. For example,
     * 0.5 × 3 × 15000 gives 22500.
     */
    public double getLineTotal() {
        return Math.round(discount * quantity * price);
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemTypeId() {
        return itemTypeId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getNote() {
        return note;
    }


    public String getPackageId() {
        return packageId;
    }

    public String getParentId() {
        return parentId;
    }

    public double getPrice() {
        return price;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * True only for a non-empty package id that does not start with "C*". For example, "P7" gives
     * true, while "C*7" gives false. TextUtils.isEmpty also treats null as empty, so a null
     * package id gives false.
     */
    public boolean isPackageComponent() {
        return !TextUtils.isEmpty(packageId) && !packageId.startsWith("C*");
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setEatWith(int eatWith) {
        this.eatWith = eatWith;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemTypeId(String itemTypeId) {
        this.itemTypeId = itemTypeId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

}
