package app.order.model;

import android.text.TextUtils;

import json.JsonKey;

import java.io.Serializable;

/**
 * One line of an order. Numeric fields other than price and amount start at 0, and note and
 * packageId start empty.
 */
public class SaleItem implements Serializable {

    @JsonKey("item_type_id")
    private String itemTypeId;
    @JsonKey("item_id")
    private String itemId;
    @JsonKey("item_name")
    private String itemName;
    @JsonKey("parent_id")
    private String parentId;
    @JsonKey("discount")
    private double discount = 0;
    @JsonKey("quantity")
    private double quantity = 0;
    @JsonKey("price")
    private double price;
    @JsonKey("note")
    private String note = "";
    @JsonKey("is_eat_with")
    private int eatWith = 0;
    @JsonKey("created_at")
    private long createdAt = 0;
    @JsonKey("package_id")
    private String packageId = "";
    @JsonKey("amount")
    private double amount;

    public double getDiscount() {
        return discount;
    }

    /**
     * Multiplies all three factors and rounds to a whole number, so the default discount of 0
     * gives 0. For example, 0.9 × 2 × 12500 gives 22500.0.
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

    public boolean isPackageComponent() {
        // False for a null or empty packageId, and also for ids starting with "C*".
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
