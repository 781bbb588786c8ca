/*
 * Push notification content: type, title, message, an optional URL, an id and a POS name. The
 * static isOrderRequest checks a type string against a fixed set of order and service request
 * types.
 */
package com.norrevik.fabipda.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PushMessage implements Serializable {

    @SerializedName("type")
    private String type;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    @SerializedName("url")
    private String url;

    @SerializedName("id")
    private String id;

    /**
     * Defaults to an empty string and has no accessor in this class.
     */
    @SerializedName("Pos_Name")
    private String posName = "";

    /**
     * Static, so it can check a raw type string before any object exists. Calling equals on the
     * constants makes a null type return false. Only the four listed strings return true.
     */
    public static boolean isOrderRequest(String type) {
        return ("REQUEST_ORDER_OPEN".equals(type) ||
                "REQUEST_ORDER_RECEIVED".equals(type) ||
                "REQUEST_SERVICE_OPEN".equals(type) || "REQUEST_ORDER_CONFIRMED".equals(type));
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True only when the URL is neither null nor empty.
     */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }


    public String getId() {
        return id;
    }
}
