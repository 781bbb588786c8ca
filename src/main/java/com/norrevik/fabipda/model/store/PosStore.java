/*
 * Holds the store the device works for, extending StoreBase with contact, currency and decimal
 * fields and the StoreSettings in extraData. saveToPreferences turns the whole object into Gson
 * JSON, passes it through Utilities.base64Encode and stores it under KEY_POS_DATA. loadPosData
 * reads that key back and parseStore reverses both steps. getInstance does not read preferences;
 * it returns the store held by App. hasData tells a loaded store from an empty one by its id.
 */
package com.norrevik.fabipda.model.store;

import android.content.Context;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.BaseRecord;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.Utilities;

import com.google.gson.annotations.SerializedName;

public class PosStore extends StoreBase {
  @SerializedName("description")
  private String description = "";

  @SerializedName("pos_parent")
  private String posParent = "";

  @SerializedName("phone_number")
  private String phoneNumber = "";

  @SerializedName("city")
  private BaseRecord city;

  @SerializedName("address")
  private String address = "";

  /**
   * Stays "VND" when the JSON has no currency key.
   */
  @SerializedName("currency")
  private String currency = "VND";

  @SerializedName("fb_store_id")
  private String fbStoreId;

  @SerializedName("decimal_number")
  private int decimalNumber;

  @SerializedName("decimal_money")
  private int decimalMoney;

  /**
   * Starts as an empty StoreSettings, yet getOperateModel and isExtraMenuBySource still guard
   * against it being null.
   */
  @SerializedName("extra_data")
  private StoreSettings extraData = new StoreSettings();

  @SerializedName("locale_id")
  private String localeId;

  @SerializedName("time_end")
  private String timeEnd;

  @SerializedName("pos_latitude")
  private double posLatitude;

  @SerializedName("pos_longitude")
  private double posLongitude;


  public String getCurrency() {
    return currency;
  }

  public StoreSettings getExtraData() {
    return extraData;
  }

  public int getOperateModel() {
    // This getter guards against a null extraData, as does isExtraMenuBySource.
    if (extraData == null) return 0;
    return extraData.getOperateModel();
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public String getAddress() {
    return address;
  }

  /**
   * Returns a new PosStore with field defaults when json is "" or when decoding or parsing throws;
   * the exception is dropped.
   */
  private static PosStore parseStore(String json) {
    PosStore posStore = new PosStore();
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
    // A missing key gives "", which parseStore turns into a default store.
    String json = App.getInstance().getPreferences().getString("KEY_POS_DATA", "");
    return parseStore(json);
  }

  public boolean isExtraMenuBySource() {
    return extraData != null && extraData.isMenuBySourceEnabled();
  }

  /**
   * The whole object is serialized, extraData included, so the pin_code setting goes into the
   * saved preference too.
   */
  public void saveToPreferences(Context context) {
    PrefsHelper preferences = new PrefsHelper(context);
    String json = new Gson().toJson(this);
    json = Utilities.base64Encode(json);

    // du lieu store chua pin_code nen khong ghi ra log
    DebugLog.logWarning("Save Usew", "Save store");

    preferences.putString("KEY_POS_DATA", json);
  }

  /**
   * Returns the instance App holds; it does not call loadPosData or create a store.
   */
  public static PosStore getInstance() {
    return App.getInstance().getDataStore();
  }

  // Other names of getExtraData.

  public StoreSettings getStoreSettings() {
    return getExtraData();
  }

  public StoreSettings getStoreConfig() {
    return getExtraData();
  }

  public StoreSettings getSettings() {
    return getExtraData();
  }

  /**
   * True once a registered store has been loaded.
   */
  public boolean hasData() {
    // A default store from parseStore has no id, so this returns false for it.
    return !android.text.TextUtils.isEmpty(getId());
  }

  public void save(Context context) {
    saveToPreferences(context);
  }
}
