/*
 * Describes one line of a sale order for JSON exchange through Gson, with each field mapped to the
 * key in its SerializedName annotation; Serializable lets it travel inside a serialized order.
 */
package model.sale;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderItem implements Serializable {
    @SerializedName("Item_Type_Id")
    private String itemTypeId;
    @SerializedName("Item_Id")
    private String itemId;
    @SerializedName("Description")
    private String description;
    @SerializedName("Quantity")
    private double quantity;
    @SerializedName("Amount")
    private double amount;
    @SerializedName("Price_Sale")
    private double priceSale;
    @SerializedName("Detail_State")
    private int detailState = 0;
    @SerializedName("Discount")
    private double discount;
    @SerializedName("Pr_Key")
    private String prKey;
    @SerializedName("Vat_Tax_Rate")
    private double vatTaxRate;
    @SerializedName("Package_Id")
    private String packageId;

    /**
     * Arguments run description, itemId, itemTypeId, which is not the field order, so swapped
     * strings still compile. The key, VAT rate and package id stay null or 0 until their setters
     * run.
     */
    public OrderItem(String description, String itemId, String itemTypeId, double quantity, double amount, double priceSale) {
        this.itemTypeId = itemTypeId;
        this.itemId = itemId;
        this.description = description;
        this.quantity = quantity;
        this.amount = amount;
        this.priceSale = priceSale;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setPrKey(String prKey) {
        this.prKey = prKey;
    }

    public void setVatTaxRate(double vatTaxRate) {
        this.vatTaxRate = vatTaxRate;
    }
}
