/*
 * Picks the price that applies right now: the first rule in priceTimes that is available at this
 * moment wins. The base price is used when the list is empty or no rule matches.
 */
package com.norrevik.fabipda.model.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ItemPrice implements Serializable {
    @SerializedName("price")
    private double price;

    @SerializedName("source_id")
    private String sourceId;

    @SerializedName("price_times")
    private ArrayList<ItemPriceRule> priceTimes = new ArrayList<>();


    public double getCurrentPrice() {
        if (priceTimes.size() == 0) return price;

        for (ItemPriceRule priceTime : priceTimes) {
            if (priceTime.isAvailableNow()) return priceTime.getPrice();
        }
        return price;
    }

    public String getSourceId() {
        return sourceId;
    }
}
