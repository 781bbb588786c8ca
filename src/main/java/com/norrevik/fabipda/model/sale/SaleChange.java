/*
 * Records one change or event on a sale as a serializable log entry: logType names the event,
 * changeData carries a sale, and saleCurrent carries a second sale that may be absent. The
 * constructor assigns a new CHANGE_ id and the device's city uid, and logDate is taken when the
 * object is built. The is... methods classify an entry only by comparing logType with fixed
 * strings, and one type can fall into several groups; RE_PRINT_BILL, for instance, counts as a
 * reprint, a table action and a split-or-reprint bill.
 */
package com.norrevik.fabipda.model.sale;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.IdGenerator;

import java.io.Serializable;
import java.util.ArrayList;

import app.device.DeviceInfo;
import com.google.gson.annotations.SerializedName;
import app.model.printer.PrinterDevice;

public class SaleChange implements Serializable {

    /**
     * Defaults to SALE_CHANGE, so isSaleChange is true unless the JSON carries another value.
     */
    @SerializedName("log_type")
    private String logType = "SALE_CHANGE";
    @SerializedName("sale_change_id")
    private String saleChangeId = "";
    @SerializedName("city_uid")
    private String cityUid;
    @SerializedName("tran_id")
    private String tranId = "";
    @SerializedName("state_action")
    private int stateAction = 0;
    @SerializedName("log_date")
    private long logDate = System.currentTimeMillis();
    @SerializedName("printer_list")
    private ArrayList<PrinterDevice> printerList;
    @SerializedName("change_data")
    private SaleOrder changeData;
    @SerializedName("sale_current")
    private SaleOrder saleCurrent;

    /**
     * The app must already hold device info, since its city uid is read here. A new id is made on
     * every construction, including when Gson builds the object, after which a sale_change_id from
     * the JSON replaces it.
     */
    public SaleChange() {
        DeviceInfo deviceInfo = App.getInstance().getDevice();
        String changeId = "CHANGE_" + IdGenerator.generateId();
        this.cityUid = deviceInfo.getCityUid();
        this.saleChangeId = changeId;
    }

    public boolean isSplitOrReprintBill() {
        return "SPLIT_TWO_VAT".equals(logType) || "RE_PRINT_BILL".equals(logType);
    }

    public SaleOrder getChangeData() {
        return changeData;
    }

    public String getLogType() {
        return logType;
    }

    public SaleOrder getSaleCurrent() {
        return saleCurrent;
    }

    public boolean isReprintAction() {
        return "RE_PRINT_BILL".equals(logType) || "RE_PRINT_ORDER".equals(logType);
    }

    /**
     * Mixes table operations with both reprint types and PIN use; one entry can match this and
     * isReprintAction at once.
     */
    public boolean isTableAction() {
        return "SALE_MERGE_ORDER".equals(logType)
                || "SALE_SPLIT_ORDER".equals(logType)
                || "SWITCH_TABLE".equals(logType)
                || "RE_PRINT_BILL".equals(logType)
                || "RE_PRINT_ORDER".equals(logType)
                || "LOG_USE_PIN".equals(logType);
    }

    public boolean isSaleChange() {
        return "SALE_CHANGE".equals(logType);
    }

    public boolean isPrintAction() {
        return "PRINT_CHECK_LIST".equals(logType) || "PRINT_PROVISIONAL_INVOICE".equals(logType) || "SPLIT_TWO_VAT".equals(logType) || "KICK_POS_PDA".equals(logType);
    }


    public void setChangeData(SaleOrder changeData) {
        this.changeData = changeData;
    }

    public void setStateAction(int stateAction) {
        this.stateAction = stateAction;
    }

    public void setTranId(String tranId) {
        this.tranId = tranId;
    }

    // Other names used by the order history.

    public boolean isReprintLog() {
        return isReprintAction();
    }

    public SaleOrder getSaleOrder() {
        return changeData;
    }

    /**
     * False whenever saleCurrent was never set.
     */
    public boolean hasNewSale() {
        return saleCurrent != null;
    }

    public SaleOrder getNewSale() {
        return saleCurrent;
    }

    /**
     * Bill events: a reprinted or split bill.
     */
    public boolean isPayment() {
        return isSplitOrReprintBill();
    }
}
