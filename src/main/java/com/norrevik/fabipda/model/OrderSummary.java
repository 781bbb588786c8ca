/*
 * Order summary made of order items, the ordering user and an hour and minute value, all read from
 * JSON.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderSummary implements  Serializable{

    @SerializedName("HourOrder")
    private double hourOrder;
    @SerializedName("MinuteOrder")
    private double minuteOrder;

    @SerializedName("Orders")
    private ArrayList<OrderItem> orders;
    @SerializedName("UserInfo")
    private Member userInfo;

    /**
     * Creates an empty list on the first call if none was deserialized, so callers can iterate
     * without a null check. The list is returned as a raw ArrayList.
     */
    public ArrayList getOrders() {
        if(orders == null){
            orders = new ArrayList<>();
        }
        return orders;
    }

    public Member getUserInfo() {
        return userInfo;
    }
}
