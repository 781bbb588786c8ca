/*
 * Holds the device's identifiers, network and app-version details, and its DeviceConfig under
 * extra_data, and stores them in preferences as an encoded Gson JSON string under
 * BroadcastActions.DEVICE_INFO. load decodes that string and falls back to a fresh instance on
 * empty or failing input. It then overwrites the local IP, version fields and push token with
 * current values. save first copies the first local server IP into the config, then writes the
 * whole object. clearSavedDevice empties the saved keys and asks the App to initialize its device
 * and data store again.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.NetworkUtils;
import com.norrevik.fabipda.util.PrefsHelper;
import com.norrevik.fabipda.util.Utilities;

import com.google.gson.annotations.SerializedName;
import broadcast.BroadcastActions;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private static final String TAG = "j3.b";

    @SerializedName("city_uid")
    private String cityUid;

    @SerializedName("company_id")
    private String companyId;
    @SerializedName("company_uid")
    private String companyUid;
    @SerializedName("brand_id")
    private String brandId;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("store_uid")
    private String storeUid;

    @SerializedName("address")
    private String address;
    @SerializedName("id")
    private String serverId;
    @SerializedName("device_code")
    private String deviceCode;
    @SerializedName("device_id")
    private String deviceId;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("description")
    private String description;
    @SerializedName("active")
    private int active = 1;
    @SerializedName("index_device_in_store")
    private int indexDeviceInStore;

    @SerializedName("extra_info")
    private SyncState extraInfo;
    @SerializedName("otp")
    private String otp;

    /**
     * These initializers run for every instance, Gson-parsed ones included, so every DeviceInfo,
     * parsed or new, depends on App.getInstance() being available.
     */
    @SerializedName("hardware_info")
    private String hardwareInfo = Utilities.getHardwareInfo() + " Android version : " + Build.VERSION.SDK_INT;

    @SerializedName("software_info")
    private String softwareInfo = Utilities.getAppPackageName(App.getInstance()) + "," + Utilities.getVersionName(App.getInstance()) + "," + Utilities.getVersionCode(App.getInstance());
    /**
     * defaultType is declared below but is static, so it is already set when this instance
     * initializer reads it.
     */
    @SerializedName("type")
    private String type = DeviceInfo.defaultType;

    /**
     * Static and not final, so changing it affects the type of later instances and what isPdaType
     * compares against. Gson does not serialize static fields, so it is never saved.
     */
    public static String defaultType = "PDA";

    @SerializedName("my_ip_local")
    private String myIpLocal = NetworkUtils.getLocalAddresses(true);

    @SerializedName("version_app")
    private String versionApp = Utilities.getVersionName(App.getInstance());

    @SerializedName("ip_local_server")
    private String ipLocalServer;

    @SerializedName("extra_data")
    private DeviceConfig extraData;

    /**
     * setExtraData sets this to 1 and nothing in this class sets it back, so later saves carry 1.
     */
    @SerializedName("extra_change")
    private int extraChange = 0;

    @SerializedName("push_id")
    private String pushId = App.getInstance().getPreferences().getString("KEY_PUSH_TOKEN", "");

    /**
     * extraData has no initializer, so it is always null here. Every construction, including
     * Gson's during fromJson, therefore loads the config from preferences, and Gson then replaces
     * it if the JSON holds extra_data.
     */
    public DeviceInfo() {
        if (extraData == null) {
            extraData = DeviceConfig.loadDeviceConfig();
        }
    }

    /**
     * The three keys are emptied before the App re-initializes; load maps an empty stored string
     * to a default instance.
     */
    public static void clearSavedDevice() {
        PrefsHelper prefsHelper = App.getInstance().getPreferences();
        prefsHelper.putString("DEVICE_CODE", "");
        prefsHelper.putString("KEY_POS_DATA", "");
        prefsHelper.putString(BroadcastActions.DEVICE_INFO, "");
        App.getInstance().initDevice();
        App.getInstance().initDataStore();
    }

    /**
     * Empty input, or any exception while decoding or parsing, leaves the default instance. The
     * refresh steps below then replace the saved IP, version and push token with current values.
     */
    private static DeviceInfo fromJson(String json) {
        // the stored data holds the otp and push token, so it is not logged
        DebugLog.logWarning(TAG, "JSON: loading saved device");
        DeviceInfo info = new DeviceInfo();
        if (!"".equals(json)) {
            try {
                json = Utilities.base64Decode(json);
                info = new Gson().fromJson(json, DeviceInfo.class);
            } catch (Exception ignored) {
            }
        }
        info.refreshLocalIp();
        info.refreshVersionInfo();
        info.setPushId(App.getInstance().getPreferences().getString("KEY_PUSH_TOKEN", ""));
        return info;
    }

    public static DeviceInfo load() {
        return fromJson(App.getInstance().getPreferences().getString(BroadcastActions.DEVICE_INFO, ""));
    }

    private void refreshLocalIp() {
        myIpLocal = NetworkUtils.getLocalAddresses(true);
    }

    private void refreshVersionInfo() {
        versionApp = Utilities.getVersionName(App.getInstance());
        softwareInfo = Utilities.getAppPackageName(App.getInstance()) + "," + Utilities.getVersionName(App.getInstance()) + "," + Utilities.getVersionCode(App.getInstance());
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getActive() {
        return active;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public String getCityUid() {
        return cityUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public String getDeviceCode() {
        // A missing code reads as an empty string, never null.
        return deviceCode == null ? "" : deviceCode;
    }

    /**
     * Creates an empty config on first access if none was set, so this and its aliases never
     * return null; isConfiguredForPos and save read the field directly instead.
     */
    public DeviceConfig getExtraData() {
        if (this.extraData == null) {
            this.extraData = new DeviceConfig();
        }
        return this.extraData;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getStoreUid() {
        return storeUid;
    }

    /**
     * True only when deviceTypeLocal is 2 and allowPrintLabel is 1.
     */
    public boolean isConfiguredForPos() {
        return extraData.isDeviceTypeLocal() && extraData.isAllowPrintLabel();
    }

    public boolean isPdaType() {
        // Compares with the current defaultType, so a null type gives false.
        return DeviceInfo.defaultType.equals(type);
    }

    public void save(Context context) {
        if (!TextUtils.isEmpty(ipLocalServer)) {
            DebugLog.logDebug(TAG, "Ip config " + ipLocalServer);
            String[] multiIp = ipLocalServer.split(",");
            if (multiIp.length > 0) {
                String ip = multiIp[0];
                extraData.setIpFromServerRegister(ip.trim());
            }
        }
        PrefsHelper prefsHelper = new PrefsHelper(context);
        // The whole object, otp and push token included, is serialized with the config nested
        // under extra_data. It is then encoded with Utilities.base64Encode, the form that load
        // decodes.
        String json = Utilities.base64Encode(new Gson().toJson(this));
        DebugLog.logWarning("Save Usew", "Save device");
        prefsHelper.putString(BroadcastActions.DEVICE_INFO, json);
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;

    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    /**
     * Also marks extraChange, which goes out with the next save.
     */
    public void setExtraData(DeviceConfig extraData) {
        this.extraData = extraData;
        extraChange = 1;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setExtraInfo(SyncState extraInfo) {
        this.extraInfo = extraInfo;
    }

    // Other names used by the screens.

    public DeviceConfig getConfig() {
        return getExtraData();
    }

    public DeviceConfig getDeviceConfig() {
        return getExtraData();
    }

    public DeviceConfig getSetting() {
        return getExtraData();
    }

    public DeviceConfig getSettings() {
        return getExtraData();
    }

    public DeviceConfig getOrderBussiness() {
        return getExtraData();
    }

    public String getCompanyId() {
        return companyId;
    }

    /**
     * The store the device was activated for.
     */
    public String getActivationCode() {
        // Returns storeId, while getPosId returns storeUid.
        return storeId;
    }

    public String getPosId() {
        return storeUid;
    }

    /**
     * Put before the bill code in a bank transfer QR, so the payment shows which device took it.
     */
    public String getPaymentPrefix() {
        return getDeviceCode();
    }
}
