/*
 * Session details about the device, cashier, store and sale, with only setters and JSON names. The
 * device id is read from the app's device when the object is made, and the device type starts as
 * PDA; either can be overwritten. The alias setters further down write the same fields. Store and
 * POS ids both go to storeUid, and tranNo and the sale reference share one field, so the last call
 * wins.
 */
package com.norrevik.fabipda.model.paymentmethold;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.app.App;

public class PosSessionInfo {
    public static String DEVICE_TYPE_PDA = "PDA";

    @SerializedName("store_uid")
    private String storeUid;


    @SerializedName("cashier_id")
    private String cashierId;

    @SerializedName("cashier_name")
    private String cashierName;

    @SerializedName("skus")
    private String skus;

    @SerializedName("printer_id")
    private String printerId;

    /**
     * Calls App.getInstance() on every construction, so the app instance must exist before a
     * session info is created.
     */
    @SerializedName("device_id")
    private String deviceId = App.getInstance().getDevice().getDeviceCode();

    /**
     * Copies DEVICE_TYPE_PDA at construction, so later changes to that static string reach only
     * objects built afterwards.
     */
    @SerializedName("device_type")
    private String deviceType = DEVICE_TYPE_PDA;

    @SerializedName("shift_id")
    private String shiftId;

    public void setCashierId(String cashierId) {
        this.cashierId = cashierId;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setPrinterId(String printerId) {
        this.printerId = printerId;
    }

    public void setSkus(String skus) {
        this.skus = skus;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    // Other names used by the session info the payment screens send.

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("tran_no")
    private String tranNo;

    @SerializedName("pos_name")
    private String posName;

    public void setUserId(String userId) {
        setCashierId(userId);
    }

    public void setUserName(String userName) {
        setCashierName(userName);
    }

    /**
     * The source is stored as the device type.
     */
    public void setSource(String source) {
        setDeviceType(source);
    }

    public void setStoreId(String storeId) {
        setStoreUid(storeId);
    }

    public void setPosId(String posId) {
        setStoreUid(posId);
    }

    public void setDeviceCode(String deviceCode) {
        setDeviceId(deviceCode);
    }

    public void setBrandId(String brandId) {
        this.brandUid = brandId;
    }

    public void setTranNo(String tranNo) {
        this.tranNo = tranNo;
    }

    /**
     * Reference of the sale being paid, sent as its transaction number.
     */
    public void setSaleRef(String saleRef) {
        this.tranNo = saleRef;
    }

    public void setPosName(String posName) {
        this.posName = posName;
    }
}
