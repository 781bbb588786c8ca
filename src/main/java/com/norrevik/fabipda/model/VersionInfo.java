/*
 * Version data that extends BaseVersionInfo with an update message, an update URL and a minimum
 * version. It is read through the stored app settings.
 */
package com.norrevik.fabipda.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class VersionInfo extends BaseVersionInfo {

  @SerializedName("pos_update_message")
  private String updateMessage = "";

  @SerializedName("pos_android_update_url")
  private String updateUrl = "";

  @SerializedName("pos_android_min_version")
  private int minVersion = 0;


  public VersionInfo() {
  }

  /**
   * Loads the full AppSettings from preferences on every call and returns only its version info.
   * If no settings are stored, that version info holds the defaults.
   */
  public static VersionInfo load(final Context context) {
    //Reload app settings
    AppSettings appSettings = AppSettings.load(context);
    return appSettings.getVersionInfo();
  }

  public String getUpdateUrl() {
    return updateUrl;
  }
}
