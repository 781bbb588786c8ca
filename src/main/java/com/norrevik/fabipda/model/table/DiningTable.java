/*
 * Holds one dining table's record as Gson maps it from JSON: its area, its running order state
 * (total amount, transaction ids, latest order time, print flags) and a nested TableLayout under
 * extra_data. The layout can be replaced from a JSON string with setExtraData and written back
 * with toJsonExtraData, both using the Gson instance held by App. getExtraData and getOrderSetup
 * create an empty TableLayout when the field is null, so callers of those two get a non-null
 * layout. getDisplayName joins the table and area names for display.
 */
package com.norrevik.fabipda.model.table;

import com.norrevik.fabipda.app.App;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class DiningTable implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("area_uid")
    private String areaUid; //id của area chứa table này

    @SerializedName("area_id")
    private String areaId; //id của area chứa table này

    @SerializedName("area_name")
    private String areaName;//ten của area

    @SerializedName("table_id")
    private String tableId;

    @SerializedName("table_name")
    private String tableName = "";

    @SerializedName("brand_uid")
    private String brandUid;

    @SerializedName("company_uid")
    private String companyUid;

    @SerializedName("store_uid")
    private String storeUid;

    @SerializedName("source_id")
    private String sourceId;

    @SerializedName("description")
    private String description = "";

    @SerializedName("active")
    private int active = 1;

    @SerializedName("sort")
    private int sort = 0;

    /**
     * Can still become null when the JSON holds null here or setExtraData parses a null or empty
     * string, since Gson returns null for those; getExtraData repairs that on read.
     */
    @SerializedName("extra_data")
    private TableLayout extraData = new TableLayout();

    @SerializedName("tran_id_group")
    private String tranIdGroup = "";

    //Tiền cua bàn hiện tại
    @SerializedName("total_amount")
    private double totalAmount;

    /**
     * Gson matches the JSON key through the annotation, so the accessors can be named isHaveOrder
     * and setHaveOrder without affecting parsing.
     */
    @SerializedName("is_have_order")
    private boolean isHaveOrder = false;

    @SerializedName("sale_on_board")
    private int saleOnBoard = 0;

    @SerializedName("is_print")
    private boolean isPrint;

    /**
     * Starts empty and has no setter; getTranIds hands out this same list, so changes made by
     * callers land in this table.
     */
    @SerializedName("tran_ids")
    private ArrayList<String> tranIds = new ArrayList<>();

    @SerializedName("last_order")
    private long lastOrder = 0; //timestamp order mới nhất của table

    @SerializedName("created_by")
    private String createdBy;

    @SerializedName("updated_by")
    private String updatedBy;

    @SerializedName("print_temp")
    private int printTemp = 0;

    @SerializedName("item_not_done")
    private double itemNotDone;

    /**
     * Leaves every field at its declared default, which is also what Gson keeps for keys missing
     * from the JSON.
     */
    public DiningTable() {

    }

    /**
     * Sets only the id and name; the area fields stay null, so getDisplayName would show "null"
     * for the area until they are set.
     */
    public DiningTable(String tableId, String tableName) {
        this.tableId = tableId;
        this.tableName = tableName;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaUid() {
        return areaUid;
    }

    public void setAreaUid(String areaUid) {
        this.areaUid = areaUid;
    }

    public String getBrandUid() {
        return brandUid;
    }

    public void setBrandUid(String brandUid) {
        this.brandUid = brandUid;
    }

    public String getCompanyUid() {
        return companyUid;
    }

    public void setCompanyUid(String companyUid) {
        this.companyUid = companyUid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Creating the layout here stores it in the field, so later calls and toJsonExtraData see the
     * same object.
     */
    public TableLayout getExtraData() {
        if (extraData == null){
            extraData = new TableLayout();
        }
        return extraData;
    }

    /**
     * On a parse exception the stack trace is printed and the previous layout is kept, so
     * malformed JSON leaves the table unchanged.
     */
    public void setExtraData(String strExtraData) {
        try {
            this.extraData = App.getInstance().getGson().fromJson(strExtraData, TableLayout.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPrintTemp() {
        return printTemp;
    }

    public void setPrintTemp(int printTemp) {
        this.printTemp = printTemp;
    }

    public double getItemNotDone() {
        return  itemNotDone;
    }

    public void setItemNotDone(double itemNotDone) {
        this.itemNotDone = itemNotDone;
    }

    /**
     * Reads the field directly rather than through getExtraData, so a null layout is written as
     * the JSON text null instead of an empty layout.
     */
    public String toJsonExtraData() {
        return App.getInstance().getGson().toJson(extraData);
    }

    public long getLastOrder() {
        return lastOrder;
    }

    public void setLastOrder(long lastOrder) {
        this.lastOrder = lastOrder;
    }

    public int getSaleOnBoard() {
        return saleOnBoard;
    }

    public void setSaleOnBoard(int saleOnBoard) {
        this.saleOnBoard = saleOnBoard;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getStoreUid() {
        return storeUid;
    }

    public void setStoreUid(String storeUid) {
        this.storeUid = storeUid;
    }

    /**
     * For tableName "T1" and areaName "Garden" this gives "T1 - Garden"; a null area name is
     * concatenated as "null".
     */
    public String getDisplayName() {
        return tableName + " - " + areaName;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTranIdGroup() {
        return tranIdGroup;
    }

    public void setTranIdGroup(String tranIdGroup) {
        this.tranIdGroup = tranIdGroup;
    }

    /**
     * Returns the live list as a raw type, so element types are not checked by the compiler on
     * use.
     */
    public ArrayList getTranIds() {
        return tranIds;
    }

    public boolean isHaveOrder() { return isHaveOrder; }

    public void setHaveOrder(boolean bool) { isHaveOrder = bool; }

    public boolean isPrint() {
        return isPrint;
    }

    public void setPrint(boolean isPrint) {
        this.isPrint = isPrint;
    }

    public String getName() {
        return tableName;
    }

    /**
     * Only the value 1 counts as active; 0, 2 or any other number reads as inactive.
     */
    public boolean isActive() {
        return active == 1;
    }

    /**
     * The table layout, which also holds the items set up for the table.
     */
    public TableLayout getOrderSetup() {
        // Goes through getExtraData, so it also creates an empty layout when none is set.
        return getExtraData();
    }
}
