/*
 * Sync bookkeeping for one table within a brand and store, tracking a server revision and a local
 * revision as longs. Every field has a getter, and every field except storeUid has a setter.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SyncRecord implements Serializable {

  @SerializedName("id")
  private String id;

  @SerializedName("brand_uid")
  private String brandUid;

  @SerializedName("store_uid")
  private String storeUid;

  @SerializedName("table_name")
  private String tableName = "";

  /**
   * A new record starts with server revision 1 and local revision -1, so the two differ until one
   * of them is set.
   */
  @SerializedName("server_revision")
  private long serverRevision = 1;

  @SerializedName("local_revision")
  private long localRevision = -1;

  public String getBrandUid() {
    return brandUid;
  }

  public String getId() {
    return id;
  }

  public long getLocalRevision() {
    return localRevision;
  }

  public long getServerRevision() {
    return serverRevision;
  }

  /**
   * There is no matching setter, so storeUid is filled only through deserialization.
   */
  public String getStoreUid() {
    return storeUid;
  }

  public String getTableName() {
    return tableName;
  }

  public void setBrandUid(String brandUid) {
    this.brandUid = brandUid;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setLocalRevision(long localRevision) {
    this.localRevision = localRevision;
  }

  public void setServerRevision(long serverRevision) {
    this.serverRevision = serverRevision;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }
}
