/*
 * Holds the label and print options that PrinterDevice keeps as its extra data, with each field
 * named for Gson JSON. Most values are strings with preset defaults, and several getters fill in a
 * fallback when the stored value is empty. The gap falls back to "3", and the label height and
 * width come from PrinterBase values chosen by the label size. Padding is returned as a pixel
 * string such as "4px 2px".
 */
package app.model.printer;

import android.text.TextUtils;

import com.norrevik.fabipda.fragment.printer.PrinterBase;
import com.norrevik.fabipda.model.item.DmItemType;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PrinterExtraSettings implements Serializable {
    @SerializedName("hash_order")
    private boolean hashOrder;
    @SerializedName("printer_position")
    private String printerPosition;
    @SerializedName("sheet_number")
    private int sheetNumber;
    /**
     * Beyond its own meaning, this value decides which PrinterBase fallbacks getHSizeLabel and
     * getWSizeLabel use.
     */
    @SerializedName("size_label")
    private String sizeLabel = "LABEL4x3";
    @SerializedName("h_size_label")
    private String hSizeLabel = "";
    @SerializedName("w_size_label")
    private String wSizeLabel = "";
    @SerializedName("list_categories")
    private ArrayList<DmItemType> listCategories = new ArrayList<>();
    @SerializedName("screen_width")
    private int screenWidth = 0;
    @SerializedName("rotate_paper")
    private int rotatePaper = 1;
    @SerializedName("device_name")
    private String deviceName = "";
    @SerializedName("identify_printer")
    private String identifyPrinter = "";
    @SerializedName("endpoint_id")
    private String endpointId = "";
    @SerializedName("hight_quality")
    private int hightQuality = 0;
    @SerializedName("x_label")
    private String xLabel = "0";
    @SerializedName("y_label")
    private String yLabel = "0";
    @SerializedName("gab_label")
    private String gabLabel = "3";
    @SerializedName("wi_label")
    private String wiLabel = "400";
    @SerializedName("he_label")
    private String heLabel = "220";
    @SerializedName("beep_beep")
    private int beepBeep = 0;
    @SerializedName("time_delay_command")
    private long timeDelayCommand = 0;
    @SerializedName("total_feed_in_delay")
    private int totalFeedInDelay = 0;
    @SerializedName("driver_printer")
    private int driverPrinter = 0;
    @SerializedName("padding_label")
    private String paddingLabel = "0";
    @SerializedName("no_print_switch_table")
    private int noPrintSwitchTable = 0;

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Null and empty text both fall back to "3", so callers never receive an empty gap.
     */
    public String getGabLabel() {
        if (TextUtils.isEmpty(gabLabel)) return "3";
        return gabLabel;
    }

    public String getHeLabel() {
        return heLabel;
    }

    /**
     * Commas become "px " separators before the final suffix is added, so "4,2" yields "4px 2px"
     * and "5" yields "5px". The stored padding must not be null, since contains is called on it.
     */
    public String getPaddingLabelPx() {
        String px = paddingLabel;
        if (px.contains(",")) px = px.replaceAll(",", "px ");
        return px + "px";
    }

    public String getPrinterPosition() {
        return printerPosition;
    }

    public int getRotatePaper() {
        return rotatePaper;
    }

    public int getSheetNumber() {
        return sheetNumber;
    }

    public String getSizeLabel() {
        return sizeLabel;
    }

    /**
     * An empty height is filled from PrinterBase.labelHeight when the size is "LABEL4x3" and from
     * PrinterBase.printDensity otherwise. The result is then stored, so later calls keep that
     * value even if sizeLabel changes.
     */
    public String getHSizeLabel() {
        if (TextUtils.isEmpty(hSizeLabel))
            hSizeLabel = "LABEL4x3".equals(sizeLabel) ? PrinterBase.labelHeight : PrinterBase.printDensity;
        return hSizeLabel;
    }

    /**
     * Same lazy fill for the width, taking PrinterBase.labelWidth for "LABEL4x3" and
     * PrinterBase.printSpeed otherwise; the stored result survives later size changes.
     */
    public String getWSizeLabel() {
        if (TextUtils.isEmpty(wSizeLabel))
            wSizeLabel = "LABEL4x3".equals(sizeLabel) ? PrinterBase.labelWidth : PrinterBase.printSpeed;
        return wSizeLabel;
    }

    public boolean isHashOrder() {
        return hashOrder;
    }

    public void setDeviceName(String nameDevice) {
        this.deviceName = nameDevice;
    }

    public void setGabLabel(String gabLabel) {
        this.gabLabel = gabLabel;
    }

    public void setHashOrder(boolean hashOrder) {
        this.hashOrder = hashOrder;
    }

    public void setHeLabel(String heLabel) {
        this.heLabel = heLabel;
    }

    public void setPaddingLabel(String paddingLabel) {
        this.paddingLabel = paddingLabel;
    }

    public void setPrinterPosition(String printerPosition) {
        this.printerPosition = printerPosition;
    }

    public void setRotatePaper(int rotatePaper) {
        this.rotatePaper = rotatePaper;
    }

    public void setSheetNumber(int sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public void setSizeLabel(String sizeLabel) {
        this.sizeLabel = sizeLabel;
    }

    public void setHSizeLabel(String hSizeLabel) {
        this.hSizeLabel = hSizeLabel;
    }

    public void setWSizeLabel(String wSizeLabel) {
        this.wSizeLabel = wSizeLabel;
    }

    /**
     * Reports only hash order, position, sheet number, size label and categories; the other
     * settings are left out.
     */
    @Override
    public String toString() {
        return "DmExtraPrinterDevice{" +
                "hashOrder=" + hashOrder +
                ", printerPosition='" + printerPosition + '\'' +
                ", sheetNumber=" + sheetNumber +
                ", sizeLabel='" + sizeLabel + '\'' +
                ", listCategories=" + listCategories +
                '}';
    }
}
