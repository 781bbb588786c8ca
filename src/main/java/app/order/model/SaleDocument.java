/*
 * Holds one sale document in the same JSON shape as OrderDocument, with _id, _rev, store, table,
 * membership and timestamp fields. Here the item lines are DmSaleDetail objects, and it has two
 * boolean flags, is_number_order and status, both false by default. Gson maps it through
 * @SerializedName. A transient flag records whether the document is picked on screen, and getItems
 * and getDetails return the same list.
 */
package app.order.model;

import com.google.gson.annotations.SerializedName;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import java.io.Serializable;
import java.util.ArrayList;

public class SaleDocument implements Serializable
{
    @SerializedName("_id")
    private String documentId;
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
    /**
     * Initialized to false, so because Gson uses the no-argument constructor, a payload without
     * "is_number_order" keeps false.
     */
    @SerializedName("is_number_order")
    private boolean numberOrder = false;
    @SerializedName("doc_type")
    private String docType;
    @SerializedName("order_id")
    private String orderId;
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
    /**
     * A boolean here, unlike the string status of OrderDocument; its getter is getStatus rather
     * than isStatus.
     */
    @SerializedName("status")
    private boolean status = false;
    @SerializedName("item_type_id")
    private String itemTypeId;
    /**
     * Stays null when the payload has no "items" key, so both getItems and getDetails can return
     * null.
     */
    @SerializedName("items")
    private ArrayList<DmSaleDetail> items;

    /**
     * The no-argument constructor lets the field initializers run when Gson creates the object.
     */
    public SaleDocument() { }


    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    /**
     * Stores the given list without copying it.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setMembershipPhoneNumber(String membershipPhoneNumber) {
        this.membershipPhoneNumber = membershipPhoneNumber;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public void setState(String state) {
        this.state = state;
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



    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<DmSaleDetail> getItems() {
        return items;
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

    public boolean isNumberOrder() {
        return numberOrder;
    }

    public boolean getStatus() {
        return status;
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

    public void setNumberOrder(boolean numberOrder) {
        this.numberOrder = numberOrder;
    }


    /**
     * Whether the document is picked on screen; not part of the JSON.
     */
    private transient boolean selected;

    /**
     * The field is transient, so Java serialization drops it as well, and a document that passes
     * through Serializable comes back with this flag false.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the same list object as getItems, so a change made through either is seen by both.
     */
    public ArrayList<DmSaleDetail> getDetails() {
        return items;
    }
}
