/*
 * Holds one order line, or an order that groups lines, as exchanged in JSON through Gson under the
 * SerializedName keys, with nested lines kept in saleDetails. Status, order time and creation time
 * get defaults at construction, and the copy constructor carries every field over by reference. A
 * set of alias getters returns the same fields under other names, so two getters can read one
 * field, and getNote reads through the attached DmSaleDetail.
 */
package com.norrevik.fabipda.model.sale;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderItem {
    /**
     * Starts as "COOKING" for a line built in code; Gson runs the no-argument constructor first,
     * so a status present in the JSON replaces this default.
     */
    @SerializedName("status")
    private String status = "COOKING";

    @SerializedName("order_no")
    private String orderNo = "";

    /**
     * Set to the moment the object is constructed, in milliseconds since the epoch; getCreatedTime
     * returns the same value.
     */
    @SerializedName("created_at")
    private long createdAt = System.currentTimeMillis();

    public long getCreatedAt() {
        return createdAt;
    }

    @SerializedName("data")
    private DmSaleDetail saleDetail;

    /**
     * Also defaults to construction time; getOrderTime is another name for it.
     */
    @SerializedName("tran_date_sale")
    private long tranDateSale = System.currentTimeMillis();

    /**
     * Nested lines of the same type; getSaleDetails, getItems, setSaleDetails and setItems all
     * read or replace this one list.
     */
    @SerializedName("list_sale_detail")
    private ArrayList<OrderItem> saleDetails = new ArrayList<>();

    @SerializedName("id_order")
    private String orderId;

    @SerializedName("id_detail_order")
    private String detailOrderId;

    @SerializedName("tran_id")
    private String tranId;

    @SerializedName("quantity")
    private double quantity;

    //nameItem
    @SerializedName("name")
    private String name;

    @SerializedName("item_id")
    private String itemId;

    @SerializedName("item_type_id")
    private String itemTypeId;

    @SerializedName("item_type_name")
    private String itemTypeName;

    @SerializedName("table_name")
    private String tableName;

    @SerializedName("table_id")
    private String tableId;

    @SerializedName("source_id")
    private String sourceId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("id_sale_detail")
    private String saleDetailId;

    @SerializedName("value_detail")
    private String valueDetail;

    @SerializedName("device_code")
    private String deviceCode;

    public DmSaleDetail getSaleDetail() {
        return saleDetail;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public String getSaleDetailId() {
        return saleDetailId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemTypeId() {
        return itemTypeId;
    }

    public String getItemTypeName() {
        return itemTypeName;
    }

    public String getName() {
        return name;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getStatus() {
        return status;
    }

    public String getTableId() {
        return tableId;
    }

    public String getTableName() {
        return tableName;
    }

    public long getTranDateSale() {
        return tranDateSale;
    }

    public String getTranId() {
        return tranId;
    }

    /**
     * Declared with the raw list type; getItems returns the same list with its element type.
     */
    public ArrayList getSaleDetails() {
        return saleDetails;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setSaleDetails(ArrayList saleDetails) {
        this.saleDetails = saleDetails;
    }

    public OrderItem() {

    }

    /**
     * Copies each field by assignment, so the copy shares the saleDetail object and the
     * saleDetails list with the source, and adding a line to one list shows in both. A field added
     * to the class has to be assigned here too, or copies keep its default.
     */
    public OrderItem(OrderItem orderItem) {
        saleDetail = orderItem.saleDetail;
        orderId = orderItem.orderId;
        detailOrderId = orderItem.detailOrderId;
        tranId = orderItem.tranId;
        status = orderItem.status;
        quantity = orderItem.quantity;
        name = orderItem.name;
        itemId = orderItem.itemId;
        itemTypeId = orderItem.itemTypeId;
        itemTypeName = orderItem.itemTypeName;
        orderNo = orderItem.orderNo;
        createdAt = orderItem.createdAt;
        tableName = orderItem.tableName;
        tableId = orderItem.tableId;
        sourceId = orderItem.sourceId;
        employeeName = orderItem.employeeName;
        tranDateSale = orderItem.tranDateSale;
        saleDetailId = orderItem.saleDetailId;
        valueDetail = orderItem.valueDetail;
        deviceCode = orderItem.deviceCode;
        saleDetails = orderItem.saleDetails;
        areaName = orderItem.areaName;
    }

    // Other names used by the KDS screens.

    @SerializedName("area_name")
    private String areaName;

    public String getAreaName() {
        return areaName;
    }

    /**
     * Key of the ordered line, ending with its sale detail id.
     */
    public String getDetailKey() {
        // Returns detailOrderId as stored; nothing is built or appended here.
        return detailOrderId;
    }

    public ArrayList<OrderItem> getItems() {
        return saleDetails;
    }

    public void setItems(ArrayList<OrderItem> items) {
        this.saleDetails = items;
    }

    /**
     * The sale (transaction) the line belongs to.
     */
    public String getSaleId() {
        return tranId;
    }

    public long getOrderTime() {
        return tranDateSale;
    }

    public String getSaleNumber() {
        return orderNo;
    }

    /**
     * Returns an empty string rather than null when no DmSaleDetail is attached; otherwise it
     * passes on the detail's note.
     */
    public String getNote() {
        return saleDetail == null ? "" : saleDetail.getNote();
    }

    /**
     * Same field as getEmployeeName.
     */
    public String getUserName() {
        return employeeName;
    }

    /**
     * Same field as getCreatedAt.
     */
    public long getCreatedTime() {
        return createdAt;
    }
}
