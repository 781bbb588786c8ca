/*
 * Single change for sync: table name, action code, data string, the id value of the row and the
 * brand and store it belongs to. A new instance takes its brand and store ids from the app's
 * current session. Getters and setters expose every field.
 */
package com.norrevik.fabipda.model;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.app.App;

import app.session.Session;

public class SyncChange {

  @SerializedName("id")
  private long changeId;

  @SerializedName("table_name")
  private String tableName;

  @SerializedName("action")
  private int action;

  @SerializedName("data")
  private String data;

  @SerializedName("idValue")
  private String idValue;

  @SerializedName("brand_uid")
  private String brandUid;

  @SerializedName("store_uid")
  private String storeUid;

  public String getBrandUid() {
    return brandUid;
  }

  public String getData() {
    return data;
  }

  public long getChangeId() {
    return changeId;
  }

  public String getIdValue() {
    return idValue;
  }

  public int getAction() {
    return action;
  }

  public String getStoreUid() {
    return storeUid;
  }

  public String getTableName() {
    return tableName;
  }

  public void setBrandUid(String brandUid) {
    this.brandUid = brandUid;
  }

  public void setData(String data) {
    this.data = data;
  }

  public void setChangeId(long changeId) {
    this.changeId = changeId;
  }

  public void setIdValue(String idValue) {
    this.idValue = idValue;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public void setStoreUid(String storeUid) {
    this.storeUid = storeUid;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  /**
   * Each construction reads the brand and store ids from the session held by App. When Gson builds
   * an instance through this constructor, any brand_uid or store_uid in the JSON then replaces
   * these values.
   */
  public SyncChange() {
    Session session = App.getInstance().getConfigManager();
    this.brandUid = session.getBrandUid();
    this.storeUid = session.getStoreUid();
  }
}
