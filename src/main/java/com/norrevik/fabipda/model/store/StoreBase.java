/*
 * Holds the identity fields shared by store records: record id, store id, name, and the company
 * and brand uids. Gson maps them from JSON, and subclasses such as PosStore read them through
 * these getters.
 */
package com.norrevik.fabipda.model.store;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class StoreBase implements Serializable {
  @SerializedName("id")
  protected String recordId;

  @SerializedName("store_id")
  protected String storeId;

  /**
   * Keeps "Fabi_default" when the JSON carries no store_name.
   */
  @SerializedName("store_name")
  protected String storeName = "Fabi_default";

  @SerializedName("company_uid")
  protected String companyUid;

  @SerializedName("brand_uid")
  protected String brandUid;

  public String getBrandUid() {
    return brandUid;
  }

  public String getId() {
    return recordId;
  }

  public String getStoreName() {
    return storeName;
  }
}
