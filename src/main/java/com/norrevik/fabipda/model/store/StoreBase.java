package com.norrevik.fabipda.model.store;

import java.io.Serializable;

import c2.c_2;

public class StoreBase implements Serializable {
  @c_2("id")
  protected String recordId;

  @c_2("store_id")
  protected String storeId;

  /**
   * getStoreName returns "Fabi_default" rather than null when no name is set.
   */
  @c_2("store_name")
  protected String storeName = "Fabi_default";

  @c_2("company_uid")
  protected String companyUid;

  @c_2("brand_uid")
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
