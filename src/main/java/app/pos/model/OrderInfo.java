/*
 * Describes an order and the device and employee that own it, as sent to or read from a server in
 * JSON. The constructor fills the store, company, brand and device fields from the App device and
 * the employee fields from the current user. Table, transaction, order id, area and source are set
 * later. toModel copies part of it into a UserLocal.
 */
package app.pos.model;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.app.App;
import app.device.DeviceInfo;
import app.session.User;
import com.norrevik.fabipda.model.table.UserLocal;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    public static String SOURCE = "PDA";
    @SerializedName("device_code")
    private String deviceCode;
    @SerializedName("source")
    private String source;
    @SerializedName("device_name")
    private String deviceName;
    @SerializedName("employee_id")
    private String employeeId;
    @SerializedName("employee_name")
    private String employeeName;
    @SerializedName("revision")
    private long revision;
    @SerializedName("tran_id")
    private String tranId;
    @SerializedName("table_id")
    private String tableId;
    @SerializedName("id")
    private String orderId;
    @SerializedName("area_id")
    private String areaId;
    @SerializedName("company_uid")
    private String companyUid;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("store_uid")
    private String storeUid;

    /**
     * This needs App to have a device and a current user, or it throws. Gson also calls this
     * no-argument constructor and then overwrites any field present in the JSON.
     */
    public OrderInfo() {
        DeviceInfo device = App.getInstance().getDevice();
        User user = App.getInstance().getConfigManager().getCurrentUser();
        storeUid = device.getStoreUid();
        companyUid = device.getCompanyUid();
        brandUid = device.getBrandUid();
        deviceName = device.getDeviceName();
        deviceCode = device.getDeviceCode();
        employeeId = user.getId();
        employeeName = user.getDisplayName();
    }

    /**
     * This copies revision, table, store, device and employee fields and the transaction id. Order
     * id, area, company, brand and source are left out.
     */
    public UserLocal toModel() {
        UserLocal model = new UserLocal();
        model.setRevision(getRevision());
        model.setTableId(getTableId());
        model.setStoreUid(storeUid);
        model.setDeviceCode(getDeviceCode());
        model.setDeviceName(getDeviceName());
        model.setEmployeeId(getEmployeeId());
        model.setEmployeeName(getEmployeeName());
        model.setTranId(getTranId());
        return model;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getId() {
        return orderId;
    }

    /**
     * Joins device and employee names, so "dev1" and "emp" give "dev1: emp"; a null part prints as
     * "null".
     */
    public String getDisplayName() {
        return deviceName + ": " + employeeName;
    }

    public long getRevision() {
        return revision;
    }

    public String getTableId() {
        return tableId;
    }

    public String getTranId() {
        return tranId;
    }

    /**
     * True only when the App device's code equals the stored code. The comparison calls equals on
     * the App device's code, so that code must not be null.
     */
    public boolean isCurrentDevice() {
        String deviceCode = App.getInstance().getDevice().getDeviceCode();
        if (deviceCode.equals(this.deviceCode)) {
            return true;
        }
        return false;
    }


    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setId(String id) {
        this.orderId = id;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    /**
     * Builds a new UserLocal on each call, so changes to it do not reach this order.
     */
    public UserLocal getUserLocal() {
        return toModel();
    }
}
