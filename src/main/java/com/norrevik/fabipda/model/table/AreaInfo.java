/*
 * Holds one dining area's record as Gson maps it from snake_case JSON keys, and is Serializable so
 * it can be passed whole. The id fields stay null until set, while name and description start
 * empty, active starts at 1 and sort at 0. getName and setAreaCode are extra names for reading
 * areaName and writing areaId.
 */
package com.norrevik.fabipda.model.table;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AreaInfo implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("store_uid")
    private String storeUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("area_id")
    private String areaId;

    /**
     * These defaults hold whenever the JSON lacks the key, because Gson builds the object with the
     * no-arg constructor before filling fields.
     */
    @SerializedName("area_name")
    private String areaName = "";

    @SerializedName("description")
    private String description = "";

    /**
     * Starts at 1, so a record counts as active unless the JSON gives another value.
     */
    @SerializedName("active")
    private int active = 1;

    @SerializedName("sort")
    private int sort = 0;

    public AreaInfo() {
    }

    /**
     * Sets only the id and name; brand, store, company and id stay null.
     */
    public AreaInfo(String areaId, String areaName) {
        this.areaId = areaId;
        this.areaName = areaName;
    }

    public int getActive() {
        return active;
    }

    public String getAreaId() {
        return areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public int getSort() {
        return sort;
    }

    public String getStoreUid() {
        return storeUid;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    /**
     * Returns the same field as getAreaName.
     */
    public String getName() {
        return areaName;
    }

    /**
     * There is no separate code field, so this overwrites areaId.
     */
    public void setAreaCode(String areaCode) {
        setAreaId(areaCode);
    }
}
