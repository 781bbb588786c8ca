/*
 * Envelope for messages exchanged with the local service: command and param name the request, data
 * carries the payload, and code reports the outcome, with 200 as success. Payloads stay untyped
 * until a parse method turns the text form of data into sales or a user through the app's shared
 * Gson. The static strings are command names, and the later methods are aliases that read or write
 * the same fields.
 */
package com.norrevik.fabipda.model.message;

import com.google.gson.annotations.SerializedName;

import com.google.gson.reflect.TypeToken;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.table.UserLocal;

import app.device.DeviceInfo;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.model.printer.PrinterDevice;

public class DmMessageLocalService implements Serializable {

    @SerializedName("command")
    private String command;

    @SerializedName("param")
    private String param;

    @SerializedName("data")
    private Object data;

    @SerializedName("id")
    private String messageId;

    @SerializedName("printer_list")
    private ArrayList<PrinterDevice> printerList = new ArrayList<>();

    /**
     * Defaults to 200, so a message built locally counts as a success until setCode changes it.
     * isLockReplaced and isSaleTableNotLocked test for 521 and -111.
     */
    @SerializedName("code")
    private int code = 200;

    @SerializedName("sale_change")
    private ArrayList<DmSaleDetail> saleChange;

    @SerializedName("is_print_label")
    private boolean isPrintLabel = false;

    @SerializedName("user_client")
    private UserLocal userClient = new UserLocal();

    @SerializedName("sale_ots")
    private ArrayList<SaleOrder> saleOts = new ArrayList<>();

    @SerializedName("version_local")
    private String versionLocal = "v1";

    public String getCommand() {
        return command;
    }

    public Object getData() {
        return data;
    }

    public UserLocal getUserClient() {
        return userClient;
    }

    public String getMessageId() {
        return messageId;
    }

    /**
     * Parses the text of data as a list of SaleOrder. Any failure, including data being null,
     * returns a new empty list instead of throwing.
     */
    public ArrayList parseSaleList() {
        try {
            // The anonymous subclass keeps the element type, so Gson builds SaleOrder objects
            // rather than maps.
            Type listType = new TypeToken<List<SaleOrder>>() {
            }.getType();
            return App.getInstance().getGson().fromJson(data.toString().toString(), listType);
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    /**
     * Starts from an empty UserLocal, so a parse failure returns that object instead of null.
     */
    public UserLocal parseUserClient() {
        UserLocal obj = new UserLocal();
        try {
            obj = App.getInstance().getGson().fromJson(data.toString(), UserLocal.class);
        } catch (Exception e) {

        }
        return obj;
    }

    public static String UPDATE_SALE_IN_TABLE = "UPDATE_SALE_IN_TABLE";
    public static String SPLIT_SALE_IN_TABLE = "SPLIT_SALE_IN_TABLE";
    public static String MERGE_ORDER_SALE = "MERGE_ORDER_SALE";

    public static String RELEASE_LOCK = "RELEASE_LOCK";
    public static String PRINT_ORDER = "PRINT_ORDER";
    public static String PRINT_TEST = "PRINT_TEST";
    public static String GET_SALE_FUL_DETAIL = "GET_SALE_FUL_DETAIL";
    public static String REPLACE_LOCK = "REPLACE_LOCK";
    public static String SALE_TABLE_NOT_LOCK = "SALE_TABLE_NOT_LOCK";
    public static String REGISTER_DEVICE = "REGISTER_DEVICE";

    public static String TABLE_IN_AREA_FOR_MERGE_ORDER = "TABLE_IN_AREA_FOR_MERGE_ORDER";
    public static String TABLE_IN_AREA_FOR_SWITCH_TABLE = "TABLE_IN_AREA_FOR_SWITCH_TABLE";
    public static String ALL_TABLE_INSTORE = "ALL_TABLE_INSTORE";

    public String getParam() {
        return param;
    }

    /**
     * Unlike the other parsers, this returns null when parsing fails or data is null.
     */
    public SaleOrder parseSale() {
        SaleOrder obj = null;
        try {
            obj = App.getInstance().getGson().fromJson(data.toString(), SaleOrder.class);
        } catch (Exception e) {

        }
        return obj;
    }


    public ArrayList getSaleOts() {
        return saleOts;
    }

    public boolean isLockReplaced() {
        return code == 521;
    }

    public boolean isSaleTableNotLocked() {
        return code == -111;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setPrinterList(ArrayList printerList) {
        this.printerList = printerList;
    }

    /**
     * Marks the message for label printing when the app's device is a PDA or configured for POS.
     * Within this class the flag is only set here and never cleared.
     */
    public void setSaleChange(ArrayList saleChange) {
        DeviceInfo info = App.getInstance().getDevice();
        if (info.isPdaType() || info.isConfiguredForPos()) {
            this.isPrintLabel = true;
        }
        this.saleChange = saleChange;
    }

    public void setSaleOts(ArrayList saleOts) {
        this.saleOts = saleOts;
    }



    // Other names used by the KDS and printer screens.

    /**
     * Asks the server to take over a table lock held by another device.
     */
    public static String FORCE_LOCK = REPLACE_LOCK;

    public Object getBody() {
        return data;
    }

    public void setType(String type) {
        setCommand(type);
    }

    public void setAction(String action) {
        setParam(action);
    }

    /**
     * The device sending the message.
     */
    public void setDeviceId(String deviceId) {
        // Writes into the userClient object, which is serialized as user_client, so the id travels
        // with the message.
        userClient.setDeviceCode(deviceId);
    }

    /**
     * Text the server sent with the result.
     */
    public String getMessage() {
        // Returns an empty string for null data, so getError never prints "null".
        return data == null ? "" : data.toString();
    }

    public String getError() {
        // For example, code 521 with data "busy" gives "521: busy".
        return code + ": " + getMessage();
    }

    /**
     * Sales the server sent back with the result.
     */
    public ArrayList<SaleOrder> getSaleOrders() {
        // Returns the same list as getSaleOts, with an element type for callers.
        return saleOts;
    }
}
