/*
 * Models one request tied to a table and an order, as Gson maps it to and from JSON through the
 * @SerializedName keys. Most fields only have getters. State, order_state, reason_canceled,
 * table_name, _id and the two request-type fields have setters, so a caller can stamp a received
 * request before passing it on. A second group of fields further down lets the same object carry a
 * sale, its changes, printers and payment details. TableSummary holds these objects as a table's
 * current order, its new requests and its waiter call.
 */
package app.order.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.printer.PrinterDevice;
import app.pos.model.PaymentDetails;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;

public class OrderRequest implements Serializable {

    @SerializedName("app_id")
    private String appId;
    /**
     * An int, so a payload without "count" reads as 0.
     */
    @SerializedName("count")
    private int count;
    @SerializedName("updated_device_id")
    private String updatedDeviceId;
    @SerializedName("phone_number")
    private String phoneNumber;
    @SerializedName("foodbook_code")
    private String foodbookCode;
    @SerializedName("note")
    private String note;
    @SerializedName("membership_name")
    private String membershipName;
    @SerializedName("membership_phone_number")
    private String membershipPhoneNumber;
    @SerializedName("membership_image_url")
    private String membershipImageUrl;
    /**
     * created_at is a long, but updated_at is a string, so the two timestamps cannot be compared
     * without converting one of them.
     */
    @SerializedName("created_at")
    private long createdAt;
    @SerializedName("updated_at")
    private String updatedAt;
    @SerializedName("user_id")
    private String userId;
    /**
     * A primitive boolean that reads as false when the key is absent; its getter is named
     * isNewCustomer.
     */
    @SerializedName("is_new_customer")
    private boolean isNewCustomer;
    @SerializedName("device_order_name")
    private String deviceOrderName;
    @SerializedName("register_at")
    private String registerAt;
    @SerializedName("state")
    private String state;
    @SerializedName("reason_canceled")
    private String reasonCanceled;
    @SerializedName("updated_servant")
    private String updatedServant;
    @SerializedName("_id")
    private String documentId;
    @SerializedName("table_name")
    private String tableName;
    @SerializedName("type")
    private String type;
    @SerializedName("type_request")
    private String typeRequest;
    @SerializedName("type_summary_request")
    private String typeSummaryRequest;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("order_state")
    private String orderState;
    @SerializedName("request_id_partner")
    private String requestIdPartner;
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("brand_id")
    private String brandId;
    /**
     * The item list and the notes are held as single strings, not as SaleItem objects, so a caller
     * that needs the lines must parse this text itself.
     */
    @SerializedName("items")
    private String items;
    @SerializedName("notes")
    private String notes;
    /**
     * A long that stays 0 when "first_time" is absent.
     */
    @SerializedName("first_time")
    private long firstTime;
    @SerializedName("membership_id")
    private String membershipId;

    /**
     * Gson builds instances through this constructor, so every field starts at its default before
     * the JSON values are applied.
     */
    public OrderRequest() {
    }

    public int getCount() {
        return count;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public String getDeviceOrderName() {
        return deviceOrderName;
    }

    public long getFirstTime() {
        return firstTime;
    }

    /**
     * Returns the raw items string unparsed.
     */
    public String getItems() {
        return items;
    }

    public String getMembershipImageUrl() {
        return membershipImageUrl;
    }

    public String getMembershipName() {
        return membershipName;
    }

    public String getMembershipPhoneNumber() {
        return membershipPhoneNumber;
    }

    public String getNote() {
        return note;
    }

    public String getNotes() {
        return notes;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getType() {
        return type;
    }

    public String getTypeRequest() {
        return typeRequest;
    }

    public String getTypeSummaryRequest() {
        return typeSummaryRequest;
    }

    /**
     * Follows the boolean getter convention, so it returns the "is_new_customer" value.
     */
    public boolean isNewCustomer() {
        return isNewCustomer;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    public void setReasonCanceled(String reasonCanceled) {
        this.reasonCanceled = reasonCanceled;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setTypeRequest(String typeRequest) {
        this.typeRequest = typeRequest;
    }

    public void setTypeSummaryRequest(String typeSummaryRequest) {
        this.typeSummaryRequest = typeSummaryRequest;
    }

    // The same request also carries an accepted order to the POS, with the keys of SaleRequest.
    // They stay null, and so out of the JSON, unless set.

    @SerializedName("command")
    private String command;
    @SerializedName("param")
    private String param;
    @SerializedName("session_order")
    private String sessionOrder;
    /**
     * Gson writes this as a nested JSON object built from the SaleOrder's own fields.
     */
    @SerializedName("sale")
    private SaleOrder sale;
    /**
     * The change lines and the printers are written as JSON arrays of nested objects.
     */
    @SerializedName("sale_change")
    private ArrayList<DmSaleDetail> saleChange;
    @SerializedName("printer_list")
    private ArrayList<PrinterDevice> printerList;
    /**
     * The payment details sit under the "extra_data" key as one nested object.
     */
    @SerializedName("extra_data")
    private PaymentDetails extraData;

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * The table the order goes to.
     */
    public void setParam(String param) {
        this.param = param;
    }

    /**
     * Id of the customer order document being accepted.
     */
    public void setSessionOrder(String sessionOrder) {
        this.sessionOrder = sessionOrder;
    }

    public void setSale(SaleOrder sale) {
        this.sale = sale;
    }

    /**
     * Stores the caller's list without copying, so any later changes to it appear when the request
     * is serialized.
     */
    public void setSaleChange(ArrayList<DmSaleDetail> saleChange) {
        this.saleChange = saleChange;
    }

    /**
     * Stores the given list as is, without copying, in the same way as setSaleChange.
     */
    public void setPrinterList(ArrayList printerList) {
        this.printerList = printerList;
    }

    public void setExtraData(PaymentDetails extraData) {
        this.extraData = extraData;
    }
}
