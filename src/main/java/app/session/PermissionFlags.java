package app.session;

import c2.JsonKey;

@SuppressWarnings("WeakerAccess")
public class PermissionFlags {
    @JsonKey("ITEM.VIEW")
    public boolean itemView = false;

    @JsonKey("ITEM.CREATE")
    public boolean itemCreate = false;

    @JsonKey("ITEM.EDIT")
    public boolean itemEdit = false;

    @JsonKey("ITEM.DELETE")
    public boolean itemDelete = false;


    @JsonKey("ITEM_TYPE.VIEW")
    public boolean itemTypeView = false;

    @JsonKey("ITEM_TYPE.CREATE")
    public boolean itemTypeCreate = false;

    @JsonKey("ITEM_TYPE.EDIT")
    public boolean itemTypeEdit = false;

    @JsonKey("ITEM_TYPE.DELETE")
    public boolean itemTypeDelete = false;


    @JsonKey("PACKAGE.VIEW")
    public boolean packageView = false;
    @JsonKey("PACKAGE.CREATE")
    public boolean packageCreate = false;
    @JsonKey("PACKAGE.EDIT")
    public boolean packageEdit = false;
    @JsonKey("PACKAGE.DELETE")
    public boolean packageDelete = false;


    @JsonKey("CUSTOMIZATION.VIEW")
    public boolean customizationView = false;
    @JsonKey("CUSTOMIZATION.CREATE")
    public boolean customizationCreate = false;
    @JsonKey("CUSTOMIZATION.EDIT")
    public boolean customizationEdit = false;
    @JsonKey("CUSTOMIZATION.DELETE")
    public boolean customizationDelete = false;


    @JsonKey("PROMOTION.VIEW")
    public boolean promotionView = false;
    @JsonKey("PROMOTION.CREATE")
    public boolean promotionCreate = false;
    @JsonKey("PROMOTION.EDIT")
    public boolean promotionEdit = false;
    @JsonKey("PROMOTION.DELETE")
    public boolean promotionDelete = false;


    @JsonKey("DISCOUNT.VIEW")
    public boolean discountView = false;
    @JsonKey("DISCOUNT.CREATE")
    public boolean discountCreate = false;
    @JsonKey("DISCOUNT.EDIT")
    public boolean discountEdit = false;
    @JsonKey("DISCOUNT.DELETE")
    public boolean discountDelete = false;



    @JsonKey("DISCOUNT_PAYMENT.VIEW")
    public boolean discountPaymentView = false;
    @JsonKey("DISCOUNT_PAYMENT.CREATE")
    public boolean discountPaymentCreate = false;
    @JsonKey("DISCOUNT_PAYMENT.EDIT")
    public boolean discountPaymentEdit = false;
    @JsonKey("DISCOUNT_PAYMENT.DELETE")
    public boolean discountPaymentDelete = false;


    @JsonKey("SERVICE_CHARGE.VIEW")
    public boolean serviceChargeView = false;
    @JsonKey("SERVICE_CHARGE.CREATE")
    public boolean serviceChargeCreate = false;
    @JsonKey("SERVICE_CHARGE.EDIT")
    public boolean serviceChargeEdit = false;
    @JsonKey("SERVICE_CHARGE.DELETE")
    public boolean serviceChargeDelete = false;


    @JsonKey("PAYMENT_METHOD.VIEW")
    public boolean paymentMethodView = false;
    @JsonKey("PAYMENT_METHOD.CREATE")
    public boolean paymentMethodCreate = false;
    @JsonKey("PAYMENT_METHOD.EDIT")
    public boolean paymentMethodEdit = false;
    @JsonKey("PAYMENT_METHOD.DELETE")
    public boolean paymentMethodDelete = false;



    @JsonKey("PRINTER.VIEW")
    public boolean printerView = false;
    @JsonKey("PRINTER.CREATE")
    public boolean printerCreate = false;
    @JsonKey("PRINTER.EDIT")
    public boolean printerEdit = false;
    @JsonKey("PRINTER.DELETE")
    public boolean printerDelete = false;


    @JsonKey("AREA.VIEW")
    public boolean areaView = false;
    @JsonKey("AREA.CREATE")
    public boolean areaCreate = false;
    @JsonKey("AREA.EDIT")
    public boolean areaEdit = false;
    @JsonKey("AREA.DELETE")
    public boolean areaDelete = false;


    @JsonKey("TABLE.VIEW")
    public boolean tableView = false;
    @JsonKey("TABLE.CREATE")
    public boolean tableCreate = false;
    @JsonKey("TABLE.EDIT")
    public boolean tableEdit = false;
    @JsonKey("TABLE.DELETE")
    public boolean tableDelete = false;


    @JsonKey("SOURCE.VIEW")
    public boolean sourceView = false;
    @JsonKey("SOURCE.CREATE")
    public boolean sourceCreate = false;
    @JsonKey("SOURCE.EDIT")
    public boolean sourceEdit = false;
    @JsonKey("SOURCE.DELETE")
    public boolean sourceDelete = false;


    @JsonKey("EMPLOYEE.VIEW")
    public boolean employeeView = false;
    @JsonKey("EMPLOYEE.CREATE")
    public boolean employeeCreate = false;
    @JsonKey("EMPLOYEE.EDIT")
    public boolean employeeEdit = false;
    @JsonKey("EMPLOYEE.DELETE")
    public boolean employeeDelete = false;


    @JsonKey("SALE.CREATE")
    public boolean saleCreate = false;
    @JsonKey("SALE.EDIT")
    public boolean saleEdit = false;
    @JsonKey("SALE.DELETE")
    public boolean saleDelete = false;
    @JsonKey("SALE.REMOVE_ITEMS")
    public boolean saleRemoveItems = false;
    @JsonKey("SALE.REPRINT")
    public boolean saleReprint = false;



    @JsonKey("SHIFT.VIEW")
    public boolean shiftView = true;
    @JsonKey("SHIFT.CREATE")
    public boolean shiftCreate = true;
    @JsonKey("SHIFT.EDIT")
    public boolean shiftEdit = false;
    @JsonKey("SHIFT.DELETE")
    public boolean shiftDelete = false;
    @JsonKey("SHIFT.REPRINT")
    public boolean shiftReprint = false;

    @JsonKey("REPORT.VIEW")
    public boolean reportView = false;

    @JsonKey("SALE.CHANGE_VAT")
    public boolean saleChangeVat = false;
}
