package app.order.model;

import json.JsonKey;

import java.io.Serializable;

/**
 * One request from a table. Most fields are read-only here; only document id, table name, state,
 * order state, cancel reason and the two request types have setters.
 */
public class OrderRequest implements Serializable {

    @JsonKey("app_id")
    private String appId;
    @JsonKey("count")
    private int count;
    @JsonKey("updated_device_id")
    private String updatedDeviceId;
    @JsonKey("phone_number")
    private String phoneNumber;
    @JsonKey("foodbook_code")
    private String foodbookCode;
    @JsonKey("note")
    private String note;
    @JsonKey("membership_name")
    private String membershipName;
    @JsonKey("membership_phone_number")
    private String membershipPhoneNumber;
    @JsonKey("membership_image_url")
    private String membershipImageUrl;
    @JsonKey("created_at")
    private long createdAt;
    /**
     * updatedAt is a String while createdAt is a long, so the two cannot be compared directly.
     */
    @JsonKey("updated_at")
    private String updatedAt;
    @JsonKey("user_id")
    private String userId;
    /**
     * The getter for this flag is isNewCustomer(), the same name as the field.
     */
    @JsonKey("is_new_customer")
    private boolean isNewCustomer;
    @JsonKey("device_order_name")
    private String deviceOrderName;
    @JsonKey("register_at")
    private String registerAt;
    @JsonKey("state")
    private String state;
    @JsonKey("reason_canceled")
    private String reasonCanceled;
    @JsonKey("updated_servant")
    private String updatedServant;
    @JsonKey("_id")
    private String documentId;
    @JsonKey("table_name")
    private String tableName;
    @JsonKey("type")
    private String type;
    @JsonKey("type_request")
    private String typeRequest;
    @JsonKey("type_summary_request")
    private String typeSummaryRequest;
    @JsonKey("order_id")
    private String orderId;
    @JsonKey("order_state")
    private String orderState;
    @JsonKey("request_id_partner")
    private String requestIdPartner;
    @JsonKey("store_id")
    private String storeId;
    @JsonKey("brand_id")
    private String brandId;
    /**
     * items and notes are plain Strings here, not lists as in OrderDocument and SaleDocument.
     */
    @JsonKey("items")
    private String items;
    @JsonKey("notes")
    private String notes;
    /**
     * firstTime is a long, like createdAt.
     */
    @JsonKey("first_time")
    private long firstTime;
    @JsonKey("membership_id")
    private String membershipId;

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
}
