/*
 * Wraps a StockReport config with the store, brand and company ids taken from the App device when
 * it is built.
 */
package app.pos.model;

import com.google.gson.annotations.SerializedName;

import com.norrevik.fabipda.app.App;
import app.device.DeviceInfo;

import java.io.Serializable;

public class StoreSettings implements Serializable {
    @SerializedName("store_uid")
    private String storeUid;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("company_uid")
    private String companyUid;
    @SerializedName("config")
    private StockReport config;

    /**
     * Needs App to have a device. The config starts as an empty StockReport, which Gson replaces
     * if the JSON has "config".
     */
    public StoreSettings() {
        config = new StockReport();
        DeviceInfo device = App.getInstance().getDevice();
        storeUid = device.getStoreUid();
        companyUid = device.getCompanyUid();
        brandUid = device.getBrandUid();
    }


    public StockReport getConfig() {
        return config;
    }
}
