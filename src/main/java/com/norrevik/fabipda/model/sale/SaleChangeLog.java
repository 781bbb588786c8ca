/*
 * Builds a log record of a change made to a sale, serialized with Gson, carrying the sale itself,
 * a change type and the brand, store, device and user context captured when the record is
 * constructed. setSaleOrder and setAction only forward to setSaleData and setType.
 */
package com.norrevik.fabipda.model.sale;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.IdGenerator;

import com.google.gson.annotations.SerializedName;
import app.device.DeviceInfo;

import java.io.Serializable;

public class SaleChangeLog implements Serializable {
    @SerializedName("type")
    private String type;

    @SerializedName("tran_id")
    private String tranId = "";

    @SerializedName("sale_after_change_id")
    private String saleAfterChangeId = "";

    @SerializedName("data")
    private SaleOrder saleData;

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("store_uid")
    private String storeUid;

    @SerializedName("device_code")
    private String deviceCode;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("city_uid")
    private String cityUid;

    @SerializedName("edited_at")
    private long editedAt;

    @SerializedName("edited_by")
    private String editedBy;

    /**
     * Also copies the sale's transaction id into tranId, so the sale passed in must not be null.
     */
    public void setSaleData(SaleOrder saleData) {
        this.saleData = saleData;
        tranId = saleData.getTranId();
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Dereferences the App device info and the current user from the config manager, so both must
     * be set up before a log is created; editedAt is the construction time.
     */
    public SaleChangeLog() {
        // The id is the text PRINT_CHANGE followed by a generated id.
        String saleAfterChangeId = "PRINT_CHANGE" + IdGenerator.generateId();
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        brandUid = deviceInfo.getBrandUid();
        storeUid = deviceInfo.getStoreUid();
        deviceCode = deviceInfo.getDeviceCode();
        companyUid = deviceInfo.getCompanyUid();
        cityUid = deviceInfo.getCityUid();
        editedAt = System.currentTimeMillis();
        editedBy = App.getInstance().getConfigManager().getCurrentUser().getUsername();
        this.saleAfterChangeId = saleAfterChangeId;
    }

    public void setSaleOrder(SaleOrder saleOrder) {
        setSaleData(saleOrder);
    }

    public void setAction(String action) {
        setType(action);
    }
}
