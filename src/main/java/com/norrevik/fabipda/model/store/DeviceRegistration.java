/*
 * Carries the fields exchanged when a device is registered to a store, mapped to JSON keys by
 * Gson. The setters fill the store, company and brand ids, the device ids, the action and the OTP.
 * The getters read back the device code and name, the OTP, and the store name and uid. There are
 * no accessors for store_id, city_uid and fb_store_id, so they only move through the JSON mapping.
 */
package com.norrevik.fabipda.model.store;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class DeviceRegistration implements Serializable {
  @SerializedName("store_uid")
  private String storeUid;

  @SerializedName("store_id")
  private String storeId;

  @SerializedName("company_uid")
  private String companyUid;

  @SerializedName("brand_uid")
  private String brandUid;

  @SerializedName("city_uid")
  private String cityUid;

  @SerializedName("device_code")
  private String deviceCode;

  @SerializedName("device_id")
  private String deviceId;

  /**
   * action is public as well as having setAction, so it can be written either way.
   */
  @SerializedName("action")
  public String action;

  @SerializedName("store_name")
  private String storeName;

  @SerializedName("fb_store_id")
  private String fbStoreId;

  @SerializedName("device_name")
  private String deviceName;

  @SerializedName("otp")
  private String otp;


  public String getDeviceCode() {
    return deviceCode;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public String getOtp() {
    return otp;
  }

  public String getStoreName() {
    return storeName;
  }

  public String getStoreUid() {
    return storeUid;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public void setBrandUid(String brandUid) {
    this.brandUid = brandUid;
  }

  public void setCompanyUid(String companyUid) {
    this.companyUid = companyUid;
  }

  public void setDeviceCode(String deviceCode) {
    this.deviceCode = deviceCode;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public void setDeviceName(String deviceName) {
    this.deviceName = deviceName;
  }

  public void setOtp(String otp) {
    this.otp = otp;
  }

  public void setStoreUid(String storeUid) {
    this.storeUid = storeUid;
  }
}
