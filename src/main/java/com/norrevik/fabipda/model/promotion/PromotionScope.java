/*
 * Lists the areas, tables and sources a service charge is limited to, each list paired with a flag
 * that counts as on only when it is 1; ServiceChargePromotion reads it from its extra_data.
 */
package com.norrevik.fabipda.model.promotion;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PromotionScope implements Serializable {

    /**
     * Filled from the JSON key exactly as spelled in the annotation.
     */
    @SerializedName("desciption")
    private String description;

    @SerializedName("is_area")
    private int isArea = 0;

    /**
     * Lists start empty so the contains checks in ServiceChargePromotion work when a key is
     * missing; the getters hand back these same list objects as raw ArrayList, so changes through
     * them alter this scope.
     */
    @SerializedName("area_ids")
    private ArrayList<String> areaIds = new ArrayList<>();

    @SerializedName("is_table")
    private int isTable = 0;

    @SerializedName("is_source")
    private int isSource = 0;

    @SerializedName("table_ids")
    private ArrayList<String> tableIds = new ArrayList<>();

    @SerializedName("source_ids")
    private ArrayList<String> sourceIds = new ArrayList<>();

    /**
     * getter
     */
    public ArrayList getAreaIds() {
        return areaIds;
    }

    public String getDescription() {
        return description;
    }

    public int getIsArea() {
        return isArea;
    }

    public int getIsSource() {
        return isSource;
    }

    public int getIsTable() {
        return isTable;
    }

    public ArrayList getSourceIds() {
        return sourceIds;
    }

    public ArrayList getTableIds() {
        return tableIds;
    }
}
