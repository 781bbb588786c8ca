/*
 * Holds one order document as Gson maps it to and from JSON, with each field bound to a snake_case
 * key by @SerializedName, including "_id" and "_rev". The timestamps are longs, the sale lines are
 * a list of SaleItem, and every other field is a string. Callers read fields through getters and
 * change them through setters. The copy constructor builds a second document that takes over the
 * source's field values and shares its item list.
 */
package app.order.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderDocument implements Serializable {

    /**
     * Bound to the "_id" key, so a copy made with the copy constructor carries the same id as its
     * source and is not a new document by itself.
     */
    @SerializedName("_id")
    private String documentId;
    /**
     * Kept with the id as the document's revision; setRevision replaces it in place.
     */
    @SerializedName("_rev")
    private String revision;
    @SerializedName("brand_id")
    private String brandId;
    @SerializedName("store_id")
    private String storeId;
    @SerializedName("table_name")
    private String tableName;
    @SerializedName("app_id")
    private String appId;
    @SerializedName("membership_name")
    private String membershipName;
    @SerializedName("membership_phone_number")
    private String membershipPhoneNumber;
    @SerializedName("doc_type")
    private String docType;
    @SerializedName("order_id")
    private String orderId;
    /**
     * Both timestamps are plain longs, so a JSON payload without "created_at" or "updated_at"
     * leaves them at 0 rather than null.
     */
    @SerializedName("created_at")
    private long createdAt;
    @SerializedName("updated_at")
    private long updatedAt;
    @SerializedName("note")
    private String note;
    @SerializedName("type")
    private String type;
    @SerializedName("state")
    private String state;
    @SerializedName("status")
    private String status;
    @SerializedName("reason_canceled")
    private String reasonCanceled;
    @SerializedName("order_state")
    private String orderState;
    @SerializedName("item_type_id")
    private String itemTypeId;
    /**
     * A payload without "items" leaves this null, so getItems can return null and callers must
     * check before iterating.
     */
    @SerializedName("items")
    private ArrayList<SaleItem> items;

    /**
     * Gson builds instances through this no-argument constructor, so each field starts at its Java
     * default before the JSON values are applied.
     */
    public OrderDocument() { }


    // create a shallow copy
    public OrderDocument(OrderDocument ic) {
        // A null source yields a document whose fields all stay at their defaults, instead of
        // throwing a NullPointerException.
        if (ic == null) {
            return;
        }
        // The strings are shared by reference, which is harmless because Java strings cannot
        // change.
        this.documentId = ic.getDocumentId();
        this.revision = ic.getRevision();
        this.brandId = ic.getBrandId();
        this.storeId = ic.getStoreId();
        this.tableName = ic.getTableName();
        this.appId = ic.getAppId();
        this.membershipPhoneNumber = ic.getMembershipPhoneNumber();
        this.documentId = ic.getDocumentId();
        this.docType = ic.getDocType();
        this.orderId = ic.getOrderId();
        this.createdAt = ic.getCreatedAt();
        this.updatedAt = ic.getUpdatedAt();
        this.note = ic.getNote();
        this.type = ic.getType();
        this.state = ic.getState();
        // Copies the list reference, not the list: adding or removing lines through either
        // document changes the other's list too, and the SaleItem objects inside are the same
        // instances.
        this.items = ic.getItems();
    }


    public void setMembershipPhoneNumber(String membershipPhoneNumber) {
        this.membershipPhoneNumber = membershipPhoneNumber;
    }

    public void setReasonCanceled(String reasonCanceled) {
        this.reasonCanceled = reasonCanceled;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getAppId() {
        return appId;
    }

    public String getBrandId() {
        return brandId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Returns the live list held by the document, so changes made through it are serialized with
     * the document.
     */
    public ArrayList<SaleItem> getItems() {
        return items;
    }

    public String getDocType() {
        return docType;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getMembershipName() {
        return membershipName;
    }

    public String getNote() {
        return note;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getMembershipPhoneNumber() {
        return membershipPhoneNumber;
    }

    public String getRevision() {
        return revision;
    }

    public String getState() {
        return state;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Stores the given list as is, without copying it.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setMembershipName(String membershipName) {
        this.membershipName = membershipName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }
}
