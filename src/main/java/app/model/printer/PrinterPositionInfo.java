/*
 * Serializable link between a printer position and item types, scoped by brand and company uids,
 * with each field named for Gson JSON by annotations. Besides one getter and setter per field, it
 * offers shorter positionId and positionName accessors. These read and write the same
 * printerPositionId and printerPositionName fields, so either pair can be used in place of the
 * other.
 */
package app.model.printer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PrinterPositionInfo implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("list_item_type_id")
    private String listItemTypeId;
    @SerializedName("printer_position_id")
    private String printerPositionId;
    @SerializedName("printer_position_name")
    private String printerPositionName;
    @SerializedName("brand_uid")
    private String brandUid;
    @SerializedName("company_uid")
    private String companyUid;

    public String getBrandUid() {
        return brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public String getId() {
        return id;
    }

    public String getListItemTypeId() {
        return listItemTypeId;
    }

    public String getPrinterPositionId() {
        return printerPositionId;
    }

    public String getPrinterPositionName() {
        return printerPositionName;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setListItemTypeId(String listItemTypeId) {
        this.listItemTypeId = listItemTypeId;
    }

    public void setPrinterPositionId(String printerPositionId) {
        this.printerPositionId = printerPositionId;
    }

    public void setPrinterPositionName(String printerPositionName) {
        this.printerPositionName = printerPositionName;
    }

    /**
     * Alias for getPrinterPositionId and setPrinterPositionId; both pairs share one field, so a
     * write through either is seen by the other.
     */
    public String getPositionId() {
        return printerPositionId;
    }

    public void setPositionId(String positionId) {
        this.printerPositionId = positionId;
    }

    /**
     * Alias pair for printerPositionName, matching getPrinterPositionName and
     * setPrinterPositionName.
     */
    public String getPositionName() {
        return printerPositionName;
    }

    public void setPositionName(String positionName) {
        this.printerPositionName = positionName;
    }
}
