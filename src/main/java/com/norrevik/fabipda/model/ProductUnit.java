/*
 * Product unit record that Gson maps from JSON, with a getter and a setter for each field. It has
 * a row id, a separate unit id and name, a description, brand and company ids and an active flag.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductUnit implements Serializable {
  /**
   * The row id and unitId are separate fields with separate setters, so setting one does not
   * change the other.
   */
  @SerializedName("id")
  private String id;
  @SerializedName("unit_id")
  private String unitId ;
  @SerializedName("unit_name")
  private String unitName;
  @SerializedName("description")
  private String description;
  @SerializedName("brand_uid")
  private String brandUid;
  @SerializedName("company_uid")
  private String companyUid;
  /**
   * A new unit starts as active (1) unless the JSON or setActive changes it.
   */
  @SerializedName("active")
  private int active = 1;

  public int getActive() {
    return active;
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

  public String getUnitId() {
    return unitId;
  }

  public String getUnitName() {
    return unitName;
  }

  public void setActive(int active) {
    this.active = active;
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

  public void setUnitId(String unitId) {
    this.unitId = unitId;
  }

  public void setUnitName(String unitName) {
    this.unitName = unitName;
  }

  /**
   * Returns the same unitName as getUnitName, so both calls always agree.
   */
  public String getName() {
    return unitName;
  }
}
