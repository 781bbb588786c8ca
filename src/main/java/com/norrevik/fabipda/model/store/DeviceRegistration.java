package com.norrevik.fabipda.model.store;

import java.io.Serializable;

import c2.c_2;

/**
 * Only deviceCode, deviceName, otp, storeName and storeUid have getters. storeId, companyUid,
 * brandUid, cityUid, deviceId and fbStoreId are never read through this class.
 */
public class DeviceRegistration implements Serializable {
  @c_2("store_uid")
  private String storeUid;

  @c_2("store_id")
  private String storeId;

  @c_2("company_uid")
  private String companyUid;

  @c_2("brand_uid")
  private String brandUid;

  @c_2("city_uid")
  private String cityUid;

  @c_2("device_code")
  private String deviceCode;

  @c_2("device_id")
  private String deviceId;

  /**
   * Public and also set through setAction; both write the same field.
   */
  @c_2("action")
  public String action;

  @c_2("store_name")
  private String storeName;

  @c_2("fb_store_id")
  private String fbStoreId;

  @c_2("device_name")
  private String deviceName;

  /**
   * otp is not transient, so Java serialization of this object includes it.
   */
  @c_2("otp")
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
