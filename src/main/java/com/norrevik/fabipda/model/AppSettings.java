/*
 * Holds app settings that are kept as JSON in preferences under the key KEY_SETTING: a sync time
 * and nested version info. load reads the stored string and uses Gson to turn it into an
 * AppSettings. VersionInfo.load goes through this method to reach the version data.
 */
package com.norrevik.fabipda.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.util.PrefsHelper;

import java.io.Serializable;

public class AppSettings implements Serializable {
    @SerializedName("sync_time")
    private long syncTime = 5 * 60L;

    @SerializedName("versionInfo")
    private VersionInfo versionInfo = new VersionInfo(); ;


    /**
     * Each call creates a new PrefsHelper and parses the stored JSON again, so the result is never
     * cached. Keys missing from the stored JSON keep the field defaults: a sync time of 300 and a
     * new VersionInfo.
     */
    public static AppSettings load(final Context context) {
        //Reload app settings
        AppSettings appSettings = new AppSettings();
        PrefsHelper prefsHelper = new PrefsHelper(context);
        String appSettingsJson = prefsHelper.getString("KEY_SETTING", "");
        // An empty preference means nothing has been stored yet. In that case the plain new
        // instance with its defaults is returned instead of being parsed.
        if (!"".equals(appSettingsJson)) {
            Gson gson = new Gson();
            appSettings = gson.fromJson(appSettingsJson, AppSettings.class);
        }
        return appSettings;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }
}
