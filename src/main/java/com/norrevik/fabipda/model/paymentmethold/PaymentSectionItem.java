/*
 * A named section that carries a payment type and an index. getFirstPosition and getTitle expose
 * the index and name again under other names.
 */
package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.annotations.SerializedName;

public class PaymentSectionItem {
    @SerializedName("index")
    private int index;

    @SerializedName("name")
    private String name;

    @SerializedName("payment_type")
    private int paymentType;

    /**
     * Gson, through the List<PaymentSectionItem> token, builds items with this constructor and
     * fills their fields.
     */
    public PaymentSectionItem() {

    }

    /**
     * Leaves index at 0 until setIndex is called.
     */
    public PaymentSectionItem(String name, int paymentType) {
        this.name = name;
        this.paymentType = paymentType;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    @Override
    public String toString() {
        // Prints only index and name; paymentType is left out.
        return "DmSectionArea{" +
                "index=" + index +
                ", name='" + name + '\'' +
                '}';
    }

    public int getFirstPosition() {
        return index;
    }

    public String getTitle() {
        return name;
    }
}
