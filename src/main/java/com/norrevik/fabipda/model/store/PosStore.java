package com.norrevik.fabipda.model.store;

import android.content.Context;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.BaseRecord;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.Utilities;

import c2.c_2;

public class PosStore extends StoreBase {
  @c_2("description")
  private String description = "";

  @c_2("pos_parent")
  private String posParent = "";

  @c_2("phone_number")
  private String phoneNumber = "";

  @c_2("city")
  private BaseRecord city;

  @c_2("address")
  private String address = "";

  @c_2("currency")
  private String currency = "VND";

  @c_2("fb_store_id")
  private String fbStoreId;

  @c_2("decimal_number")
  private int decimalNumber;

  @c_2("decimal_money")
  private int decimalMoney;

  /**
   * Starts as a new StoreSettings, but can still be replaced with null.
   */
  @c_2("extra_data")
  private StoreSettings extraData = new StoreSettings();

  @c_2("locale_id")
  private String localeId;

  @c_2("time_end")
  private String timeEnd;

  @c_2("pos_latitude")
  private double posLatitude;

  @c_2("pos_longitude")
  private double posLongitude;


  public String getCurrency() {
    return currency;
  }

  public StoreSettings getExtraData() {
    return extraData;
  }

  public int getOperateModel() {
    // Only this getter guards against a null extraData. isExtraMenuBySource calls it directly.
    if (extraData == null) return 0;
    return extraData.getOperateModel();
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getAddress() {
    return address;
  }

  private static PosStore parseStore(String json) {
    PosStore posStore = new PosStore();
    // An empty string, a decode failure or a parse failure all yield a new PosStore with its
    // default field values.
    if (!"".equals(json)) {
      try {
        json = Utilities.base64Decode(json);
        posStore = new Gson().fromJson(json, PosStore.class);
      } catch (Exception e) {
      }
    }
    return posStore;
  }

  public static PosStore loadPosData() {
    // Reads the same key that saveToPreferences writes. The key and the base64 step must match on
    // both sides for the round trip to work.
    String json = App.getInstance().getPreferences().getString("KEY_POS_DATA", "");
    return parseStore(json);
  }

  public boolean isExtraMenuBySource() {
    return extraData.isMenuBySourceEnabled();
  }

  public void saveToPreferences(Context context) {
    PrefsHelper preferences = new PrefsHelper(context);
    String json = new Gson().toJson(this);
    // parseStore base64-decodes before parsing, so this encoding is required for loadPosData to
    // read it back.
    json = Utilities.base64Encode(json);

    // du lieu store chua pin_code nen khong ghi ra log
    DebugLog.logWarning("Save Usew", "Save store");

    preferences.putString("KEY_POS_DATA", json);
  }
}
