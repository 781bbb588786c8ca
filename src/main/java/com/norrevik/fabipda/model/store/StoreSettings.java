package com.norrevik.fabipda.model.store;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

/**
 * Field initialisers are the values used when nothing else sets them. Most is* methods test == 1,
 * so 2 or -1 reads as off there.
 */
public class StoreSettings implements Serializable {
  public static int VAT_TYPE_1 = 1; // Giá chưa bao gồm VAT -> Tính ra giá bán bao gồm VAT và InVar
  public static int VAT_TYPE_2 = 2; // Giá đã bao gồm VAT -> Tính ra giá chưa VAT ghi vào StoreItemDetail Var
  public static int VAT_TYPE_3 = 3; // VAT theo suất VND tính lên đầu hàng
  public static int VAT_TYPE_4 = 4; // VAT theo suất VND khấu trư về đầu ra
  public static int VAT_TYPE_5 = 5; // Áp dụng tất cả dịch vụ của thẻ quà tăng

  @SerializedName("is_menu_by_source")
  private int isMenuBySource;
  // khong hien thi item co gia 0vnd
  @SerializedName("show_item_price_zero")
  private int showItemPriceZero;
  // nhu cau in ra hoa don luoi hay khong
  @SerializedName("print_type")
  private String printType = "PROVISIONAL_INVOICE";
  @SerializedName("enable_change_item_in_store")
  private int enableChangeItemInStore = 0;

  @SerializedName("enable_checkin_by_phone_number")
  private int enableCheckinByPhoneNumber = 0;


  @SerializedName("ahamove_payment_method")
  private String ahamovePaymentMethod = "AHAMOVE";

  @SerializedName("pin_code")
  private String pinCode = "";
  //operate_model 0: giao hang, 1: lai hang
  @SerializedName("operate_model")
  private int operateModel;

  /* tracking_sale
     0: khong dung tinh nang nay
     1: hien thi HGB tren android
     2: tao lan 1 khong cho luu lai
     3: tra ve android
     4: tu dong chon san
     5: print OTA
  */
  @SerializedName("tracking_sale")
  private int trackingSale;
  @SerializedName("use_order_control")
  private int useOrderControl = 0;
  @SerializedName("split_combo")
  private int splitCombo = 0;
  @SerializedName("group_item_print")
  private int groupItemPrint = 0;
  @SerializedName("bill_template")
  private int billTemplate = 0;
  @SerializedName("change_log_detail")
  private int changeLogDetail = 0;

  // khong hien thi du lieu doanh thu tren ca neu khong phai la quan ly
  @SerializedName("disable_shift_total_amount")
  private int disableShiftTotalAmount = 0;

  @SerializedName("only_print_label_ta")
  private int onlyPrintLabelTa = 0;

  @SerializedName("prevent_create_custom_item")
  private int preventCreateCustomItem = 0;

  @SerializedName("prevent_cashier_edit_printer")
  private int preventCashierEditPrinter = 0;

  @SerializedName("exchange_points_for_voucher")
  private int exchangePointsForVoucher = 0;

  @SerializedName("view_voucher_of_member")
  private int viewVoucherOfMember = 0;

  /**
   * 0 : chi cho sua gia khi ket du nhac
   * 1 : cho phep sua gia item khi ban hang
   * 2 : cho sua gia item khi ban hang ma khong can ket du nhac
   * 3 : cho sua gia item khi ban hang ma khong can ket du nhac va cho phep xem gia goc
   */
  @SerializedName("enable_edit_item_price_while_selling")
  private int enableEditItemPriceWhileSelling = 0;

  /**
   * An/ hien thi phim in bep trong giao dien thanh toan
   */
  @SerializedName("disable_print_button_in_payment_screen")
  private int disablePrintButtonInPaymentScreen = 0;

  /**
   * Voucher mặc định khi check giá Ahamove
   */
  @SerializedName("ahamove_voucher_default")
  private String ahamoveVoucherDefault = "";

  /**
   * Voucher mặc định khi check giá GrabBike
   */
  @SerializedName("grab_voucher_default")
  private String grabVoucherDefault = "";

  /**
   * Hien thi logo trong to bill tam tinh (mac dinh an logo)
   */
  @SerializedName("is_show_logo_in_provisional_invoice")
  private int isShowLogoInProvisionalInvoice = 0;

  /**
   * Cho phep huy hoa don bep (mac dinh disable)
   */
  @SerializedName("enable_delete_order_bill")
  private int enableDeleteOrderBill = 0;

  /**
   * Hien thi tab giao hang (mac dinh enable)
   */
  @SerializedName("enable_tab_delivery")
  private int enableTabDelivery = 1;

  /**
   * Cho phep bao cao cac mon trong combo (mac dinh disable)
   */
  @SerializedName("report_item_combo_split")
  private int reportItemComboSplit = 0;

  /**
   * Quan ly số Hoá đơn theo prefix
   */
  @SerializedName("enable_tran_no_prefix")
  private int enableTranNoPrefix = 0;

  /**
   * Số Hoá đơn theo prefix
   */
  @SerializedName("tran_no_prefix")
  private String tranNoPrefix = "";

  /**
   * Hết ngày (DAILY)/Tháng (MONTHLY)/ Năm reset số hóa đơn (mặc định là hết ngày)
   */
  @SerializedName("reset_tran_no_period")
  private String resetTranNoPeriod = "DAILY";

  /**
   * Mở hỗ trợ xóa sản phẩm (mặc định đóng)
   */
  @SerializedName("enable_note_delete_item")
  private int enableNoteDeleteItem = 0;

  /**
   * Cho phép in hóa đơn lậu (mặc định đóng)
   * = 1: Có/ = 0: Không
   */
  @SerializedName("tem_invoice_fake_bill")
  private int temInvoiceFakeBill = 0;
  /**
   * Cho phép đẩy phiếu thu qua minvoice (mặc định đóng)
   * = 1: Có/ = 0: Không
   */
  @SerializedName("enable_minvoice")
  private int enableMinvoice = 0;
  /**
   * Cho phép sử dụng count money
   * = 1: Có/ = 0: Không
   */
  @SerializedName("enable_count_money")
  private int enableCountMoney = 0;
  /**
   * Ẩn item bằng 0 VND trong bill tạm tính
   * = 1: Có/ = 0: Không
   */
  @SerializedName("bill_not_show_item_zero")
  private int billNotShowItemZero = 0;
  /**
   * Yêu cầu vào số lượng người
   * = 1: Vào số lượng người/ = 0 : Không
   */
  @SerializedName("require_number_peo")
  private int requireNumberPeo = 0;
  /**
   * Phục vụ phí không bắt buộc
   * = 1: Có / = 0 : Không
   */
  @SerializedName("service_charge_optional")
  private int serviceChargeOptional = 0;

  /**
   * Tách bill tất toán
   * = 1: Có / = 0 : Không
   */
  @SerializedName("print_bill_split")
  private int printBillSplit = 0;

  /**
   * Kích hoạt máy đếm tiền
   * = 1: Có / = 0 : Không
   */
  @SerializedName("enable_cash_drawer")
  private int enableCashDrawer = 0;
  /**
   * Xuất excel HĐĐT trên phần mềm VAT thay vì gọi API
   * = 1: Có / = 0 : Không
   */
  @SerializedName("auto_export_vat")
  private int autoExportVat = 0;

  /**
   * Yêu cầu nhập mật khẩu nhân viên trước khi in tạm tính và in lại
   * = 1: Có / = 0 : Không
   */
  @SerializedName("require_pin_reprint")
  private int requirePinReprint = 0;

  /**
   * == 0 là luon luon nhap pin
   * == -1 là khong bao gio nhap pin
   * == so > 0 la thoi gian su dung pin
   */
  @SerializedName("time_out_use_pin")
  private double timeOutUsePin = 0;

  /**
   * Máy tính có đăng nhập mạng hay ko
   * >0 la có đăng nhâp và ngược lại
   */
  @SerializedName("net_work")
  private int netWork = 0;

  /**
   * in qrcode nếu khách hàng thanh toán qua QR
   * >0 là có in
   */
  @SerializedName("print_qrcode_pay")
  private int printQrcodePay = 0;

  /**
   * Yêu cầu item buffet
   * >0 là có bắt buộc
   */
  @SerializedName("require_buffet_item")
  private int requireBuffetItem = 0;

  /**
   * Máy cho phép sửa bẳng tay mã số thuế & địa chỉ khách hàng
   * >0 là có cho và ngược lại
   */
  @SerializedName("require_vat_info")
  private int requireVatInfo = 0;

  /**
   * partnerId cua he thong phan phoi FB mien phi
   */
  @SerializedName("partner_id")
  private String partnerId = "";

  /**
   * coi multi voucher khi co set phan tram trong voucher
   * >0
   */
  @SerializedName("multi_voucher")
  private int multiVoucher = 0;

  /**
   * 1: mở bàn
   * 0: đóng bàn
   */
  @SerializedName("open_at")
  private int openAt = 0;

  /**
   * 1: sử dụng giao diện thanh toán momo
   * 0: giao diện thanh toán bth
   */
  @SerializedName("new_ui_payment_momo")
  private int newUiPaymentMomo = 0;

  /**
   * 1: mở tính năng buffet
   * 0: đóng tính năng
   */
  @SerializedName("is_run_buffet")
  private int isRunBuffet = 0;

  /**
   * Holds a percentage as text, for example "10"; getValueVatRate turns it into a fraction.
   */
  @SerializedName("value_vat")
  private String valueVat;

  /**
   * 1: giá chưa bao gồm VAT -> tính ra giá bán bao gồm VAT và InVar.
   * 2: giá đã bao gồm VAT -> tính ra giá chưa VAT ghi vào StoreItemDetail Var.
   * 3: VAT theo suất VNĐ tính lên đầu hàng
   * 4: VAT theo suất VNĐ khấu trừ về đầu ra
   * 5: Áp dụng tất cả dịch vụ của thẻ quá tặn
   */
  @SerializedName("sale_change_vat_enable")
  private int saleChangeVatEnable;

  @SerializedName("device_receive_online")
  private String deviceReceiveOnline;

  /**
   * May be null. Both lookups below return the first entry whose valueVat equals the rate exactly.
   */
  @SerializedName("discounts_vat_hkd")
  private ArrayList<Discount> discountsVatHkd;

  @SerializedName("tran_no_syn_order")
  private int tranNoSynOrder;

  @SerializedName("bank_acc")
  private String bankAccount;

  @SerializedName("bank_acc_name")
  private String bankAccountName;

  @SerializedName("bank_id")
  private String bankId;

  @SerializedName("bank_name")
  private String bankName;

  /**
   * Compares the whole value with 1. A value of 3 returns false here, yet
   * hasPreventCreateCustomItemFlag sees bits 0 and 1 set.
   */
  public boolean isPreventCreateCustomItem() {
    return preventCreateCustomItem == 1;
  }

  public boolean isRequireBuffetItem() {
    return requireBuffetItem == 1;
  }

  // kiem tra bit thu mask cua require_number_peo
  public boolean hasRequireNumberPeoFlag(int mask) {
    // mask is a bit index, not a bit value: mask 2 tests 4. With a field value of 5 (bits 0 and
    // 2), masks 0 and 2 give true and mask 1 gives false.
    return ((long)Math.pow(2, mask) & requireNumberPeo) > 0;
  }

  public boolean isRequireVatInfo(){
    return requireVatInfo == 1;
  }

  public boolean isServiceChargeOptional() {
    return serviceChargeOptional == 1;
  }

  // kiem tra bit thu mask cua disable_print_button_in_payment_screen
  public boolean hasDisablePrintButtonFlag(int mask) {
    // Same bit test as above. getDisablePrintButtonMask returns the raw value for callers that
    // test bits themselves.
    return ((long)Math.pow(2, mask) & disablePrintButtonInPaymentScreen) > 0;
  }

  // kiem tra bit thu mask cua prevent_create_custom_item
  public boolean hasPreventCreateCustomItemFlag(int mask) {
    return ((long)Math.pow(2, mask) & preventCreateCustomItem) > 0;
  }

  /**
   * Each check compares with the VAT_TYPE constants. These are public and not final, so the checks
   * follow their current values.
   */
  public boolean isVatType5() { return saleChangeVatEnable == VAT_TYPE_5; }

  public boolean isVatType3OrVatType4() { return saleChangeVatEnable == VAT_TYPE_3 ||
    saleChangeVatEnable == VAT_TYPE_4; }

  public boolean isVatType4() { return saleChangeVatEnable == VAT_TYPE_4; }

  public boolean isVatType1() { return saleChangeVatEnable == VAT_TYPE_1; }

  public boolean isVatType1OrVatType3() { return saleChangeVatEnable == VAT_TYPE_1 ||
    saleChangeVatEnable == VAT_TYPE_3; }

  public boolean isVatType3() { return saleChangeVatEnable == VAT_TYPE_3; }

  public String getBankAccount() {
    return bankAccount;
  }

  public String getBankAccountName() {
    return bankAccountName;
  }

  public String getBankId() {
    return bankId;
  }

  public String getBankName() {
    return bankName;
  }

  public int getDisablePrintButtonMask() {
    return disablePrintButtonInPaymentScreen;
  }

  public int getEnableCheckinByPhoneNumber() {
    return enableCheckinByPhoneNumber;
  }

  public String getDiscountNameByRate(double valueVatRate) {
    // A null list gives "" instead of a name.
    if (discountsVatHkd == null) return "";
    // Rate 0 returns "" without scanning, even if an entry has valueVat 0.
    if (valueVatRate == 0) {
      return "";
    }

    for (Discount discount : discountsVatHkd) {
      // Dates are not checked here, so an expired entry can still supply the name.
      if (valueVatRate == discount.getValueVat()) return discount.getName();
    }

    return "";
  }

  public double getCurrentDiscountValue(double valueVatRate) {
    if (discountsVatHkd == null) {
      return 0d;
    }

    long curentTime = System.currentTimeMillis();
    for (Discount discount : discountsVatHkd) {
      // Both date bounds are inclusive. The rate must match valueVat exactly as a double, so 0.1
      // and 0.10000001 differ.
      if (curentTime >= discount.getFromDate() && curentTime <= discount.getToDate() && valueVatRate == discount.getValueVat()) {
        return discount.getDiscount();
      }
    }

    return 0d;
  }

  public String getPartnerId() {
    return partnerId;
  }

  public int getRunBuffetFlag() {
    return isRunBuffet;
  }

  public int getNetWork() {
    return netWork;
  }

  public int getOperateModel() {
    return operateModel;
  }

  public String getPrintType() {
    return printType;
  }

  public String getValueVat() {
    return valueVat;
  }

  public double getValueVatRate() {
    double valueVatInt = 0;
    try {
      // Double.parseDouble throws on null as well as on bad text, and both cases fall to 0 below.
      valueVatInt = Double.parseDouble(valueVat);
    } catch (Exception e) {
      return 0d;
    }
    // "10" gives 0.1 and "8.5" gives 0.085.
    return valueVatInt / 100;
  }

  public int getSaleChangeVatEnable() {
    return saleChangeVatEnable;
  }

  public boolean isVatIncludedType() {
    // Accepts exactly the same set as isVatType1OrVatType3, so change the two together.
    return saleChangeVatEnable == VAT_TYPE_1 || saleChangeVatEnable == VAT_TYPE_3;
  }

  public boolean isChangeLogDetail() {
    return changeLogDetail == 1;
  }

  public boolean isEditItemPriceMode23() {
    // Mode 3 satisfies both this check and isEditItemPriceMode13.
    return enableEditItemPriceWhileSelling == 2 || enableEditItemPriceWhileSelling == 3;
  }

  public boolean isEditItemPriceMode13() {
    return enableEditItemPriceWhileSelling == 1 || enableEditItemPriceWhileSelling == 3;
  }

  public boolean isEnableNoteDeleteItem() {
    return enableNoteDeleteItem == 1;
  }

  public boolean isMenuBySourceEnabled() {
    return isMenuBySource == 1;
  }

  public boolean hasMultiVoucher() {
    // Any positive value enables this, unlike the == 1 checks.
    return multiVoucher > 0;
  }

  public boolean isNewUiPaymentMomo() {
    return newUiPaymentMomo == 1;
  }

  public boolean isVatType2() {
    return saleChangeVatEnable == VAT_TYPE_2;
  }

  public boolean isPreventCashierEditPrinter() {
    return preventCashierEditPrinter == 1;
  }

  // VAT modes as SaleOrder reads them. Type 1 adds the bill VAT rate on the bill, type 3 adds
  // each line's VAT and type 5 applies the VAT discount.

  /**
   * Values of sale_change_vat_enable that decide how the bill VAT is spread over the lines: by
   * bill (type 1) and by item (type 3) copy the shares onto the lines, clear (type 2, prices
   * include VAT) removes the lines' VAT.
   */
  public static int VAT_CHANGE_BY_BILL = 1;
  public static int VAT_CHANGE_BY_ITEM = 3;
  public static int VAT_CHANGE_CLEAR = 2;

  public boolean isVatPerBill() {
    return isVatType1();
  }

  public boolean isVatPerItem() {
    return isVatType3();
  }

  public boolean isVatDiscount() {
    return isVatType5();
  }

  /**
   * Any VAT type set means the store works with VAT.
   */
  public boolean isVatEnabled() {
    return saleChangeVatEnable > 0;
  }

  public double getVatRate() {
    return getValueVatRate();
  }

  /**
   * The VAT discount groups are named after the discount set for the rate.
   */
  public String getVatGroupName(double vatRate) {
    return getDiscountNameByRate(vatRate);
  }

  // Other names used by the screens.

  public String getVat() {
    return getValueVat();
  }

  /**
   * Text of the VAT setting; the VAT invoice menu is offered while it is set.
   */
  public String getVatInvoiceInfo() {
    return valueVat;
  }

  public boolean showsVatRate() {
    return isVatType2();
  }

  public boolean showsItemVatRate() {
    return isVatType4();
  }

  public boolean showsVatDetail() {
    return isVatType3();
  }

  public boolean isVatRequired() {
    return isRequireVatInfo();
  }

  public boolean requiresVatInfo() {
    return isRequireVatInfo();
  }

  public boolean allowsDirectDiscount() {
    return isEditItemPriceMode23();
  }

  public boolean allowsPriceEdit() {
    return isEditItemPriceMode13();
  }

  public boolean requiresChangeReason() {
    return isEnableNoteDeleteItem();
  }

  public boolean isFlagEnabled() {
    return isEnableNoteDeleteItem();
  }

  public boolean allowDiscountWithVoucher() {
    return hasMultiVoucher();
  }

  public boolean isServiceChargeOnTakeAway() {
    return isServiceChargeOptional();
  }

  public boolean isCashierRestricted() {
    return isPreventCashierEditPrinter();
  }

  public boolean isLockCustomItem() {
    return isPreventCreateCustomItem();
  }

  public boolean hasSaleOption(int mask) {
    return hasPreventCreateCustomItemFlag(mask);
  }

  public boolean isFeatureDisabled(int mask) {
    return hasPreventCreateCustomItemFlag(mask);
  }

  public boolean hasTableOption(int mask) {
    return hasRequireNumberPeoFlag(mask);
  }

  /**
   * Payment screen print setting: 1 keeps only the print button, 2 only the no-print button.
   */
  public int getPrintMode() {
    return getDisablePrintButtonMask();
  }

  public boolean hasPrintMode(int mask) {
    return hasDisablePrintButtonFlag(mask);
  }

  public boolean isPrintModeForced(int mask) {
    return hasDisablePrintButtonFlag(mask);
  }

  public int getBuffetMode() {
    return getRunBuffetFlag();
  }

  public int getStoreType() {
    return getRunBuffetFlag();
  }

  /**
   * Kitchen bills may be cancelled, so clearing an ordered cart cancels the order.
   */
  public boolean isCancelOnClear() {
    return enableDeleteOrderBill == 1;
  }

  public int getConnectionType() {
    return getNetWork();
  }

  public boolean isActive() {
    return openAt == 1;
  }

  public String getBankBin() {
    return getBankId();
  }

  public String getBankCode() {
    return getBankId();
  }

  public String getAccountNumber() {
    return getBankAccount();
  }

  public String getAccountName() {
    return getBankAccountName();
  }

  /**
   * Longest check-in code accepted; 0 means no limit.
   */
  @SerializedName("input_max_length")
  private int inputMaxLength = 0;

  public int getInputMaxLength() {
    return inputMaxLength;
  }

  public boolean isDirectPriceEnabled() {
    return isEditItemPriceMode13();
  }

  public boolean isStrictDelete() {
    return isEnableNoteDeleteItem();
  }

  /**
   * The order history can be filtered by item when the change log keeps item details.
   */
  public boolean isShowItemFilter() {
    return isChangeLogDetail();
  }

  public String getVatConfig() {
    return valueVat;
  }

  public String getTaxCode() {
    return valueVat;
  }

  /**
   * How online orders reach the device, see tracking_sale.
   */
  public int getO2oMode() {
    return trackingSale;
  }

  /**
   * Tests bit number mask of use_order_control, the confirmations asked before order actions.
   */
  public boolean isEnabled(int mask) {
    return ((long) Math.pow(2, mask) & useOrderControl) > 0;
  }
}
