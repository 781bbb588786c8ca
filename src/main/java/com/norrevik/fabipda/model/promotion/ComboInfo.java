/*
 * Combo section of a promotion's extra_data JSON, read through Promotion.getComboId.
 */
package com.norrevik.fabipda.model.promotion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ComboInfo implements Serializable {
    @SerializedName("combo_id")
    private String comboId;

    @SerializedName("sources")
    private ArrayList<String> sources;

    @SerializedName("is_combo")
    private int isCombo = 0;

    public String getComboId() {
        // When is_combo is 0 the id is hidden as an empty string; otherwise comboId returns as
        // stored, possibly null.
        if (isCombo == 0) {
            return "";
        }

        return comboId;
    }
}
