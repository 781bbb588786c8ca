/*
 * Gson-mapped set of boolean permission flags, each bound to a dotted key such as ITEM.VIEW that
 * cannot be a Java field name, hence the explicit @SerializedName on every field. Every flag
 * defaults to false except SHIFT.VIEW and SHIFT.CREATE, which default to true. Keys absent from
 * the JSON keep these defaults because Gson runs the implicit no-argument constructor. The object
 * is reached through PosPermissions.flags inside Permissions.pos.
 */
package app.session;

import com.google.gson.annotations.SerializedName;

/**
 * Silences the inspection that suggests narrowing these public fields.
 */
@SuppressWarnings("WeakerAccess")
public class PermissionFlags {
    /**
     * Item flags: each action is its own key, so granting EDIT implies nothing about VIEW.
     */
    @SerializedName("ITEM.VIEW")
    public boolean itemView = false;

    @SerializedName("ITEM.CREATE")
    public boolean itemCreate = false;

    @SerializedName("ITEM.EDIT")
    public boolean itemEdit = false;

    @SerializedName("ITEM.DELETE")
    public boolean itemDelete = false;


    /**
     * Item type flags follow the same VIEW, CREATE, EDIT and DELETE pattern under the ITEM_TYPE
     * prefix.
     */
    @SerializedName("ITEM_TYPE.VIEW")
    public boolean itemTypeView = false;

    @SerializedName("ITEM_TYPE.CREATE")
    public boolean itemTypeCreate = false;

    @SerializedName("ITEM_TYPE.EDIT")
    public boolean itemTypeEdit = false;

    @SerializedName("ITEM_TYPE.DELETE")
    public boolean itemTypeDelete = false;


    /**
     * Package flags, the same four actions under the PACKAGE prefix, all false until the JSON sets
     * them.
     */
    @SerializedName("PACKAGE.VIEW")
    public boolean packageView = false;
    @SerializedName("PACKAGE.CREATE")
    public boolean packageCreate = false;
    @SerializedName("PACKAGE.EDIT")
    public boolean packageEdit = false;
    @SerializedName("PACKAGE.DELETE")
    public boolean packageDelete = false;


    /**
     * Customization flags, four independent actions.
     */
    @SerializedName("CUSTOMIZATION.VIEW")
    public boolean customizationView = false;
    @SerializedName("CUSTOMIZATION.CREATE")
    public boolean customizationCreate = false;
    @SerializedName("CUSTOMIZATION.EDIT")
    public boolean customizationEdit = false;
    @SerializedName("CUSTOMIZATION.DELETE")
    public boolean customizationDelete = false;


    /**
     * Promotion flags, four independent actions.
     */
    @SerializedName("PROMOTION.VIEW")
    public boolean promotionView = false;
    @SerializedName("PROMOTION.CREATE")
    public boolean promotionCreate = false;
    @SerializedName("PROMOTION.EDIT")
    public boolean promotionEdit = false;
    @SerializedName("PROMOTION.DELETE")
    public boolean promotionDelete = false;


    /**
     * Discount flags; DISCOUNT_PAYMENT below is a distinct prefix, so these keys do not cover it.
     */
    @SerializedName("DISCOUNT.VIEW")
    public boolean discountView = false;
    @SerializedName("DISCOUNT.CREATE")
    public boolean discountCreate = false;
    @SerializedName("DISCOUNT.EDIT")
    public boolean discountEdit = false;
    @SerializedName("DISCOUNT.DELETE")
    public boolean discountDelete = false;



    /**
     * Discount payment flags under their own DISCOUNT_PAYMENT prefix.
     */
    @SerializedName("DISCOUNT_PAYMENT.VIEW")
    public boolean discountPaymentView = false;
    @SerializedName("DISCOUNT_PAYMENT.CREATE")
    public boolean discountPaymentCreate = false;
    @SerializedName("DISCOUNT_PAYMENT.EDIT")
    public boolean discountPaymentEdit = false;
    @SerializedName("DISCOUNT_PAYMENT.DELETE")
    public boolean discountPaymentDelete = false;


    /**
     * Service charge flags, four independent actions.
     */
    @SerializedName("SERVICE_CHARGE.VIEW")
    public boolean serviceChargeView = false;
    @SerializedName("SERVICE_CHARGE.CREATE")
    public boolean serviceChargeCreate = false;
    @SerializedName("SERVICE_CHARGE.EDIT")
    public boolean serviceChargeEdit = false;
    @SerializedName("SERVICE_CHARGE.DELETE")
    public boolean serviceChargeDelete = false;


    /**
     * Payment method flags, four independent actions.
     */
    @SerializedName("PAYMENT_METHOD.VIEW")
    public boolean paymentMethodView = false;
    @SerializedName("PAYMENT_METHOD.CREATE")
    public boolean paymentMethodCreate = false;
    @SerializedName("PAYMENT_METHOD.EDIT")
    public boolean paymentMethodEdit = false;
    @SerializedName("PAYMENT_METHOD.DELETE")
    public boolean paymentMethodDelete = false;



    /**
     * Printer flags, four independent actions.
     */
    @SerializedName("PRINTER.VIEW")
    public boolean printerView = false;
    @SerializedName("PRINTER.CREATE")
    public boolean printerCreate = false;
    @SerializedName("PRINTER.EDIT")
    public boolean printerEdit = false;
    @SerializedName("PRINTER.DELETE")
    public boolean printerDelete = false;


    /**
     * Area flags; the per-area table lists are a separate map in Permissions, not these booleans.
     */
    @SerializedName("AREA.VIEW")
    public boolean areaView = false;
    @SerializedName("AREA.CREATE")
    public boolean areaCreate = false;
    @SerializedName("AREA.EDIT")
    public boolean areaEdit = false;
    @SerializedName("AREA.DELETE")
    public boolean areaDelete = false;


    /**
     * Table flags, four independent actions.
     */
    @SerializedName("TABLE.VIEW")
    public boolean tableView = false;
    @SerializedName("TABLE.CREATE")
    public boolean tableCreate = false;
    @SerializedName("TABLE.EDIT")
    public boolean tableEdit = false;
    @SerializedName("TABLE.DELETE")
    public boolean tableDelete = false;


    /**
     * Source flags, four independent actions.
     */
    @SerializedName("SOURCE.VIEW")
    public boolean sourceView = false;
    @SerializedName("SOURCE.CREATE")
    public boolean sourceCreate = false;
    @SerializedName("SOURCE.EDIT")
    public boolean sourceEdit = false;
    @SerializedName("SOURCE.DELETE")
    public boolean sourceDelete = false;


    /**
     * Employee flags, four independent actions.
     */
    @SerializedName("EMPLOYEE.VIEW")
    public boolean employeeView = false;
    @SerializedName("EMPLOYEE.CREATE")
    public boolean employeeCreate = false;
    @SerializedName("EMPLOYEE.EDIT")
    public boolean employeeEdit = false;
    @SerializedName("EMPLOYEE.DELETE")
    public boolean employeeDelete = false;


    /**
     * Sale flags have no VIEW key but add REMOVE_ITEMS and REPRINT; SALE.CHANGE_VAT is declared at
     * the end of the class.
     */
    @SerializedName("SALE.CREATE")
    public boolean saleCreate = false;
    @SerializedName("SALE.EDIT")
    public boolean saleEdit = false;
    @SerializedName("SALE.DELETE")
    public boolean saleDelete = false;
    @SerializedName("SALE.REMOVE_ITEMS")
    public boolean saleRemoveItems = false;
    @SerializedName("SALE.REPRINT")
    public boolean saleReprint = false;



    /**
     * Shift view and create default to true, so a payload that omits these keys still grants them,
     * while an explicit JSON false overrides the default.
     */
    @SerializedName("SHIFT.VIEW")
    public boolean shiftView = true;
    @SerializedName("SHIFT.CREATE")
    public boolean shiftCreate = true;
    /**
     * Shift edit, delete and reprint default to false like the other flags.
     */
    @SerializedName("SHIFT.EDIT")
    public boolean shiftEdit = false;
    @SerializedName("SHIFT.DELETE")
    public boolean shiftDelete = false;
    @SerializedName("SHIFT.REPRINT")
    public boolean shiftReprint = false;

    /**
     * Report access has a single VIEW key.
     */
    @SerializedName("REPORT.VIEW")
    public boolean reportView = false;

    /**
     * Uses the SALE prefix although it is declared apart from the other sale flags, and defaults
     * to false.
     */
    @SerializedName("SALE.CHANGE_VAT")
    public boolean saleChangeVat = false;
}
