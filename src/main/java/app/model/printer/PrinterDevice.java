/*
 * Holds one printer's configuration, with every field named for Gson JSON by annotations. A new
 * instance gets an id from IdGenerator.printerName, a "Usb" connection, port 9100 and type
 * "PRINT_HS". Extra settings are held as a PrinterExtraSettings object or converted to and from
 * JSON through the application's shared Gson instance. The print-order flag can also be read and
 * written as the integers 1 and 0.
 */
package app.model.printer;

import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.IdGenerator;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PrinterDevice implements Serializable {
    @SerializedName("printer_device_id")
    private String printerDeviceId = IdGenerator.printerName();
    @SerializedName("printer_name")
    private String printerName;
    @SerializedName("device_code")
    private String deviceCode;
    @SerializedName("type_printer")
    private String printerType = "Usb";
    @SerializedName("ip")
    private String ip;
    @SerializedName("product_id")
    private int productId;
    @SerializedName("vendor_id")
    private int vendorId;
    @SerializedName("port")
    private int port = 9100;
    @SerializedName("print_order")
    private boolean printOrder = false;
    @SerializedName("extra_data")
    private PrinterExtraSettings extraData;
    @SerializedName("type")
    private String type = "PRINT_HS";
    @SerializedName("indexPrinter")
    private int indexPrinter;
    @SerializedName("check")
    private boolean check = false;

    /**
     * Choosing "PRINT_LABLE" also turns printOrder on, but any other type leaves printOrder as it
     * was; setTypeName assigns the type without touching printOrder.
     */
    public void setType(String type) {
        this.type = type;
        if ("PRINT_LABLE".equals(type)) {
            printOrder = true;
        }
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setPrinterType(String printerType) {
        this.printerType = printerType;
    }

    public void setTypeName(String type) {
        this.type = type;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public PrinterExtraSettings getExtraData() {
        return extraData;
    }

    public int getIndexPrinter() {
        return indexPrinter;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Serializes the current extraData object with the application's Gson; getExtraData returns
     * the object itself.
     */
    public String getExtraDataJson() {
        return App.getInstance().getGson().toJson(this.extraData);
    }

    public String getPrinterName() {
        return printerName;
    }

    public int getPort() {
        return port;
    }

    public String getPrinterDeviceId() {
        return printerDeviceId;
    }

    /**
     * Maps the flag to 1 for true and 0 for false, the reverse of setPrintOrderFromInt.
     */
    public int getPrintOrderInt() {
        return printOrder ? 1 : 0;
    }

    public int getProductId() {
        return productId;
    }

    public String getPrinterType() {
        return printerType;
    }

    public String getType() {
        return type;
    }

    public int getVendorId() {
        return vendorId;
    }

    public boolean isCheck() {
        return check;
    }

    /**
     * Exact, case-sensitive match against the same label type string that setType checks.
     */
    public boolean isLabelType() {
        return "PRINT_LABLE".equals(this.type);
    }

    public boolean isPrintOrder() {
        return printOrder;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public void setExtraData(PrinterExtraSettings extraData) {
        this.extraData = extraData;
    }

    /**
     * If the JSON cannot be parsed, the stack trace is printed and the previous extraData stays in
     * place, because the assignment never runs.
     */
    public void setExtraDataJson(String extraData) {
        try {
            this.extraData = App.getInstance().getGson().fromJson(extraData, PrinterExtraSettings.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setIndexPrinter(int indexPrinter) {
        this.indexPrinter = indexPrinter;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setPrintOrder(boolean printOrder) {
        this.printOrder = printOrder;
    }

    /**
     * Only 1 means true; 0, 2 or -1 all give false.
     */
    public void setPrintOrderFromInt(int printOrder) {
        this.printOrder = printOrder == 1;
    }

    public void setPrinterDeviceId(String printerDeviceId) {
        this.printerDeviceId = printerDeviceId;
    }

    /**
     * Same value as getPrinterDeviceId, under another name.
     */
    public String getId() {
        return printerDeviceId;
    }

    /**
     * isChecked/setChecked and isCheck/setCheck read and write the same check field.
     */
    public boolean isChecked() {
        return check;
    }

    public void setChecked(boolean checked) {
        this.check = checked;
    }

    /**
     * Printers reached over the network ("Wifi" connection).
     */
    public boolean isLanPrinter() {
        return "Wifi".equals(printerType);
    }

    /**
     * Returns printOrder, the same flag as isPrintOrder.
     */
    public boolean isDirectPrint() {
        return printOrder;
    }
}
