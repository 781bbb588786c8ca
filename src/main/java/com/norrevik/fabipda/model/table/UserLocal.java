/*
 * Records which device and employee hold a table or transaction, serialized by Gson with keys such
 * as device_code and tranid. The constructor calls refresh, which takes the current time, copies
 * device code, name and store id from App's DeviceInfo and the employee from the config manager's
 * User, stores the app package name as the device type, and uses the time as the revision. App's
 * device and user must therefore be available before any instance is built. isOwnDevice compares
 * the stored device code with this device's code and treats a record with neither device code nor
 * employee name as local. setRevLocal and setOrderId both write the revision.
 */
package com.norrevik.fabipda.model.table;

import android.text.TextUtils;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.Utilities;

import com.google.gson.annotations.SerializedName;

import app.device.DeviceInfo;
import app.session.User;

import java.io.Serializable;

public class UserLocal implements Serializable {

    @SerializedName("device_code")
    private String deviceCode;

    @SerializedName("device_name")
    private String deviceName;

    @SerializedName("type_device")
    private String deviceType;

    @SerializedName("time")
    private long time;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("employee_id")
    private String employeeId;

    /**
     * refresh in the constructor overwrites this default with the device's store id.
     */
    @SerializedName("store_uid")
    private String storeUid = "FAKE";

    @SerializedName("revision")
    private long revision = 0;

    @SerializedName("area_id")
    private String areaId = "";

    @SerializedName("table_id")
    private String tableId = "";

    @SerializedName("tranid")
    private String tranId = "";

    /**
     * Gson also calls this constructor when parsing, so refresh runs then as well and any key
     * missing from the JSON keeps the local device's values.
     */
    public UserLocal() {
        refresh();
    }

    @Override
    public String toString() {
        return "DmUserLocal{" +
                "deviceCode='" + deviceCode + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", Name='" + employeeName + '\'' +
                ", revision=" + revision +
                ", tableId='" + tableId + '\'' +
                ", tranid='" + tranId + '\'' +
                '}';
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    /**
     * For device "Tab 2" and employee "Anna" this gives "Tab 2: Anna".
     */
    public String getDeviceLabel() {
        return deviceName + ": " + employeeName;
    }

    public long getRevision() {
        return revision;
    }

    public String getTranId() {
        return tranId;
    }

    public void refresh() {
        time = System.currentTimeMillis();

        DeviceInfo device = App.getInstance().getDevice();
        this.deviceCode = device.getDeviceCode();
        this.deviceName = device.getDeviceName();

        User user = App.getInstance().getConfigManager().getUser();
        this.employeeName = user.getDisplayName();
        this.employeeId = user.getId();

        this.storeUid = device.getStoreUid();
        // Revision and time start equal, so a fresh record's revision is its creation time in
        // milliseconds.
        this.revision = time;

        this.deviceType = Utilities.getAppPackageName(App.getInstance());
    }

    /**
     * Both fields must be empty; a record with only a device code or only a name is not treated as
     * empty.
     */
    public boolean isEmptyDevice() {
        return (TextUtils.isEmpty(deviceCode) && TextUtils.isEmpty(employeeName));
    }

    public boolean isOwnDevice() {
        // A record with no owner counts as belonging to this device.
        if (isEmptyDevice()) {
            return true;
        }

        return App.getInstance().getDevice().getDeviceCode().equals(deviceCode);
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    /**
     * Writes the same revision field as setRevision.
     */
    public void setRevLocal(long revLocal) {
        setRevision(revLocal);
    }

    /**
     * The revision of the order open on the device, which ties a payment to it.
     */
    public void setOrderId(long orderId) {
        // Shares the revision field with setRevLocal, so setting either replaces the value of the
        // other.
        setRevision(orderId);
    }
}
