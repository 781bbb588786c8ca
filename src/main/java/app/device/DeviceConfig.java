/*
 * Keeps one device's feature switches and item-card layout settings, filled by Gson from the JSON
 * keys named in each @SerializedName. Most switches are ints read as booleans by comparing with 1,
 * and the boolean setters store 1 or 0, so a setter and its getter round-trip. loadDeviceConfig
 * parses the string saved in preferences, while getInstance returns the config held by the app's
 * current device. The lower part adds many alternate accessor names that read or write the same
 * fields, so changing one field changes every name built on it.
 */
package app.device;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.util.Utilities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Gson builds instances through the implicit no-argument constructor, so a key missing from the
 * JSON keeps its initializer value. Fields with no initializer, such as typeAllowConnectPos,
 * isShowCustomerBill, isNoAddVoucherZero and printerCheckFood, fall back to 0 or null.
 */
public class DeviceConfig implements Serializable {
    /**
     * This one field backs getTypeAllowConnectPos, getStatus and getLanOrNet, and both
     * setTypeAllowConnectPos and setLanOrNet write it.
     */
    @SerializedName("type_allow_connect_pos")
    private int typeAllowConnectPos;

    @SerializedName("is_show_customer_bill")
    private int isShowCustomerBill;

    /**
     * Unlike loadDeviceConfig, this does not parse preferences; it returns the config object held
     * by the app's current device.
     */
    public static DeviceConfig getInstance() {
        return App.getInstance().getDevice().getExtraData();
    }

    /**
     * isDeviceTypeLocal, isLocalServerEnabled and DeviceInfo.isConfiguredForPos treat only the
     * value 2 as set, so 1 reads as false there; getDeviceTypeLocal returns the raw number.
     */
    @SerializedName("device_type_local")
    private int deviceTypeLocal = 0;

    /**
     * getIpAddress returns this only when useIpServerManual is 1; getIpServer returns it whatever
     * that flag holds.
     */
    @SerializedName("ip_server")
    private String ipServer = "";

    @SerializedName("area_manager_enable")
    private int areaManagerEnable = 0;

    @SerializedName("dual_screen_enable")
    private int dualScreenEnable = 0;

    @SerializedName("column_table")
    private int columnTable = 0;

    @SerializedName("ipos_receiver_enable")
    private int iposReceiverEnable = 0;

    /**
     * Nothing in this class assigns this field, so it holds what the JSON gave or 0. Any value
     * other than 1 makes getIpAddress use ipFromServerRegister.
     */
    @SerializedName("use_ip_server_manual")
    private int useIpServerManual = 0;

    /**
     * DeviceInfo.save overwrites this with the first entry of its local server list, trimmed,
     * before writing the device out.
     */
    @SerializedName("ip_from_server_register")
    private String ipFromServerRegister = "";

    /**
     * Defaults to 1, so animation stays on when the key is absent.
     */
    @SerializedName("enable_animation")
    private int enableAnimation = 1;

    @SerializedName("allow_print_label")
    private int allowPrintLabel = 0;

    /**
     * isInputDecimal, isKeyboardDotEnabled, isKeyboardModeEnabled, isDecimalQuantity,
     * isDecimalQuantityEnabled and isKeyboardOptionEnabled all return this same flag, and
     * setInputDecimal writes it too.
     */
    @SerializedName("enable_keybroad_decimal")
    private int enableKeyboardDecimal = 0;

    // Cau hinh hien thi tab KDS
    @SerializedName("enable_tab_kds")
    private int enableTabKds = 0;

    // Cau hinh hien thi tab O2O
    @SerializedName("is_enable_o2o")
    private int enableO2o = 0;

    //Cau hinh hien thi phi ship
    @SerializedName("enable_ship_fee")
    private int enableShipFee = 0;

    //Danh sach ban khong phuc vu
    @SerializedName("list_table_not_ser")
    private String listTableNotSer= "";

    /**
     * Every phone-layout name below, from isUiPhone to isCustomPeopleLabel, reads this one flag,
     * so they cannot be switched separately; only the value 1 turns them on.
     */
    @SerializedName("enable_ui_phone")
    private int enableUiPhone = 0;


    @SerializedName("column_menu")
    private int columnMenu = 0;

    @SerializedName("is_print_food_check")
    private int isPrintFoodCheck = 0;


    @SerializedName("is_no_add_voucher_zero")
    private int isNoAddVoucherZero;

    /**
     * Has no initializer, so it is null when the key is missing; getPrinterCheckFood turns null or
     * empty into an empty string.
     */
    @SerializedName("printer_check_food")
    private String printerCheckFood;

    /**
     * Defaults to 1, so categories show unless the JSON sets another value. isCategoryHidden
     * returns the negation, so any value other than 1 hides them.
     */
    @SerializedName("is_show_cate")
    private int isShowCate = 1;

    //Doi tra mon khi bep hoan thanh
    @SerializedName("display_item_not_done")
    private int displayItemNotDone = 0;

    /**
     * isConfigOrderTimeframe, isShowOrderTime and getItemFilter all read this flag, and
     * setShowOrderTime writes it.
     */
    @SerializedName("config_order_timeframe")
    private int configOrderTimeframe = 0;


    @SerializedName("check_in_phone_text")
    private int checkInPhoneText = 0;

    @SerializedName("enable_confirm_item_done")
    private int enableConfirmItemDone = 0;

    /**
     * isMenuTypeDefault and isRecyclerMode are true for 0, and isCateMenuType and isMenuLayout are
     * true for 1; any other number makes all four false.
     */
    @SerializedName("menu_type") // 0 default
    private int menuType = 0;

    /**
     * Read only by isShowPrice, which is true for 1.
     */
    @SerializedName("is_payment")
    private int isPayment = 0;

    @SerializedName("config_voice_order_o2o")
    private int configVoiceOrderO2o = 0;

    @SerializedName("show_note_table")
    private int showNoteTable = 0;

    // hien thi unit o cart
    @SerializedName("display_unit_in_cart")
    private int displayUnitInCart = 0;

    /**
     * Public, so it can be assigned directly without going through setConfigOrder. isConfigOrder
     * and the topping accessors still treat only 1 as on.
     */
    @SerializedName("config_order")
    public int configOrder = 0;

    /**
     * isItemTypeIgnored treats a null list the same as an empty one.
     */
    @SerializedName("item_type_ignore")
    private ArrayList<String> itemTypeIgnoreList = new ArrayList<>();

    /**
     * Returned raw by getNotUseScanner and getScannerMode, with no 0/1 conversion.
     */
    @SerializedName("is_not_use_scanner")
    private int isNotUseScanner = 0;

    /**
     * isPdaPaymentMethodBlocked and isExcluded look up ids here by exact string equality; a null
     * list blocks nothing.
     */
    @SerializedName("pda_payment_method_black_list")
    private ArrayList<String> pdaPaymentMethodBlackList = new ArrayList<>();

    /**
     * The JSON key is matched exactly against stored data, so changing its spelling would drop
     * values already saved under it; the same holds for opancity_background_2.
     */
    @SerializedName("opancity_background")
    private double opacityBackground = 1;

    /**
     * Defaults to 15 for item card sample 1. The fields ending in 2 hold the same settings for
     * sample 2 and are reached through the getSample2 and setSample2 accessors.
     */
    @SerializedName("size_of_item")
    private double sizeOfItem = 15;

    @SerializedName("row_item_name")
    private int rowItemName = 1;

    @SerializedName("opancity_background_2")
    private double opacityBackground2 = 1;

    @SerializedName("size_of_item_2")
    private double sizeOfItem2 = 15;

    @SerializedName("row_item_name_2")
    private int rowItemName2 = 1;

    /**
     * Defaults to SAMPLE_1; setInterfaceSample and setSampleType store any string without checking
     * it.
     */
    @SerializedName("interface_sample")
    private String interfaceSample = "SAMPLE_1";

    /**
     * Reads the KEYDEVICECONFIG preference with an empty default, so a device with nothing saved
     * gets a default config. DeviceInfo's constructor calls this for every new DeviceInfo.
     */
    public static DeviceConfig loadDeviceConfig() {
        return fromJson(App.getInstance().getPreferences().getString("KEYDEVICECONFIG", ""));
    }

    /**
     * An empty string skips parsing and returns the fresh default. Otherwise the string is decoded
     * and then parsed, and config is replaced only after both steps succeed, so any exception
     * leaves the defaults in place.
     */
    private static DeviceConfig fromJson(String json) {
        DeviceConfig config = new DeviceConfig();
        if (!"".equals(json)) {
            try {
                json = Utilities.base64Decode(json);
                config = new Gson().fromJson(json, DeviceConfig.class);
            } catch (Exception ignored) {
            }
        }
        return config;
    }

    public int getRowItemName2() {
        return rowItemName2;
    }

    public double getSizeOfItem() {
        return sizeOfItem;
    }

    public double getSizeOfItem2() {
        return sizeOfItem2;
    }

    public boolean isAllowPrintLabel() {
        return allowPrintLabel == 1;
    }

    public boolean isDeviceTypeLocal() {
        return deviceTypeLocal == 2;
    }

    public boolean isConfigOrder() {
        return configOrder == 1;
    }

    public boolean isConfigOrderTimeframe(){
        return this.configOrderTimeframe == 1;
    }

    public boolean isDisplayUnitInCart() {
        return this.displayUnitInCart == 1;
    }

    public boolean isConfirmItemDone() {
        return this.enableConfirmItemDone == 1;
    }

    /**
     * Unlike the other flags, this tests for nonzero, so KDS modes 1 and 2 both count as enabled,
     * as does any other nonzero number.
     */
    public boolean isEnableTabKds(){
        return enableTabKds != 0;
    }

    public boolean isEnableUiPhone() {
        return this.enableUiPhone == 1;
    }

    public boolean isEnableO2o() {
        return this.enableO2o == 1;
    }

    public boolean isVoiceOrderAllowed() {
        return false;
    }

    public boolean isMenuTypeDefault() {
        return this.menuType == 0;
    }

    public boolean isNoAddVoucherZero() {
        return isNoAddVoucherZero == 1;
    }

    public boolean isShowCate() {
        return isShowCate == 1;
    }

    public boolean isShowCustomerBill() {
        return isShowCustomerBill == 1;
    }

    public boolean isShowNoteTable(){
        return showNoteTable == 1;
    }

    public void setTypeAllowConnectPos(int typeAllowConnectPos){
        this.typeAllowConnectPos = typeAllowConnectPos;
    }

    /**
     * Boolean setters like this one store 1 for true and 0 for false, matching the getters that
     * test for 1.
     */
    public void setCheckInPhoneText(boolean status) {
        this.checkInPhoneText = status ? 1 : 0;
    }

    public void setColumnTable(int columnTable) {
        this.columnTable = columnTable;
    }

    public void setColumnMenu(int columnMenu) {
        this.columnMenu = columnMenu;
    }

    public void setConfigOrder(boolean status) {
        this.configOrder = status ? 1 : 0;
    }

    public void setConfigOrderTimeframe(boolean status) {
        this.configOrderTimeframe = status ? 1 : 0;
    }

    /**
     * Matching uses ArrayList.indexOf, so it is exact and case-sensitive: with the list ["FOOD"],
     * "FOOD" is ignored but "food" is not. A null list ignores nothing.
     */
    public boolean isItemTypeIgnored(String itemType) {
        return this.itemTypeIgnoreList == null ? false : this.itemTypeIgnoreList.indexOf(itemType) != -1;
    }

    public void setConfigVoiceOrderO2o(int configVoiceOrderO2o) {
        this.configVoiceOrderO2o = configVoiceOrderO2o;
    }

    /**
     * The parameter has the same name as the field: this.pdaPaymentMethodBlackList is the list,
     * and the bare name is the id being looked up.
     */
    public boolean isPdaPaymentMethodBlocked(String pdaPaymentMethodBlackList) {
        return this.pdaPaymentMethodBlackList == null ? false : this.pdaPaymentMethodBlackList.indexOf(pdaPaymentMethodBlackList) != -1;
    }

    public void setDisplayItemNotDone(boolean status) {
        this.displayItemNotDone = status ? 1 : 0;
    }

    public boolean isDisplayItemNotDone() {
        return this.displayItemNotDone == 1;
    }

    public void setMenuType(int menuType) {
        this.menuType = menuType;
    }

    public int getTypeAllowConnectPos(){
        return this.typeAllowConnectPos;
    }

    public void setDisplayUnitInCart(boolean status) {
        this.displayUnitInCart = status ? 1 : 0;
    }

    public boolean isEnableAnimation() {
        return enableAnimation == 1;
    }

    public void setConfirmItemDone(boolean status) {
        this.enableConfirmItemDone = status ? 1 : 0;
    }

    public int getCheckInPhoneText(){
        return checkInPhoneText;
    }

    public void setEnableKeyboardDecimal(boolean status) {
        this.enableKeyboardDecimal = status ? 1 : 0;
    }

    public int getColumnTable() {
        return columnTable;
    }

    public void setEnableO2o(boolean status) {
        this.enableO2o = status ? 1 : 0;
    }

    public int getColumnMenu() {
        return columnMenu;
    }

    /**
     * Stores the mode as given, so 2 stays 2. getKdsType and getFilterByDevice return it raw,
     * while isEnableTabKds only asks whether it is nonzero.
     */
    public void setEnableTabKds(int enableTabKds){
        this.enableTabKds = enableTabKds;
    }

    public int getConfigVoiceOrderO2o() {
        return this.configVoiceOrderO2o;
    }

    public void setEnableUiPhone(boolean status) {
        this.enableUiPhone = status ? 1 : 0;
    }

    public void setInterfaceSample(String playLayoutSample) {
        this.interfaceSample = playLayoutSample;
    }

    public int getDeviceTypeLocal() {
        return deviceTypeLocal;
    }

    public void setIpFromServerRegister(String ipFromServerRegister) {
        this.ipFromServerRegister = ipFromServerRegister;
    }

    public int getMenuType() {
        return this.menuType;
    }

    public void setIpServer(String ip) {
        ipServer = ip;
    }

    public boolean isEnableKeyboardDecimal() {
        return enableKeyboardDecimal == 1;
    }

    public void setShowCate(boolean status) {
        this.isShowCate = status ? 1 : 0;
    }

    public int getEnableO2o() {
        return this.enableO2o;
    }

    public void setShowCustomerBill(boolean status) {
        this.isShowCustomerBill = status ? 1 : 0;
    }

    public boolean isEnableShipFee() {
        return this.enableShipFee == 1;
    }

    public void setListTableNotSer(String listTableNotSer){
        this.listTableNotSer = listTableNotSer;
    }
    public int getEnableTabKds(){
        return enableTabKds;
    }

    public void setOpacityBackground(double opacityBackground) {
        this.opacityBackground = opacityBackground;
    }

    public String getInterfaceSample() {
        return interfaceSample;
    }

    public void setOpacityBackground2(double opacityBackground2) {
        this.opacityBackground2 = opacityBackground2;
    }

    /**
     * Example: with useIpServerManual at 1, ipServer is returned; with 0, or any other number, the
     * address from registration is returned even if it is empty.
     */
    public String getIpAddress() {
        if (useIpServerManual == 1) return ipServer;
        return ipFromServerRegister;
    }

    //Danh sach ban khong phuc vu
    public String getTableNotSerList() {
        // The list stays one raw string. getListTableNotSer and getIgnoredTables return the same
        // value, and no method here splits it.
        return listTableNotSer;
    }

    public int getNotUseScanner() {
        return this.isNotUseScanner;
    }

    /**
     * Null and empty both come back as an empty string, so callers never get null here.
     */
    public String getPrinterCheckFood(){
        if(TextUtils.isEmpty(printerCheckFood)) return "";
        return printerCheckFood;
    }

    /**
     * isSyncEnabled reads this same flag.
     */
    public boolean isEnableIposReceiver() {
        return this.iposReceiverEnable == 1;
    }

    public void setPrinterCheckFood(String printerCheckFood) {
        this.printerCheckFood = printerCheckFood;
    }

    public int getRowItemName() {
        return this.rowItemName;
    }

    public void setRowItemName(int rowItemName) {
        this.rowItemName = rowItemName;
    }

    public String getListTableNotSer() {
        return listTableNotSer;
    }

    public void setRowItemName2(int rowItemName2) {
        this.rowItemName2 = rowItemName2;
    }

    public void setShowNoteTable(boolean status) {
        this.showNoteTable = status ? 1 : 0;
    }

    public double getOpacityBackground() {
        return this.opacityBackground;
    }

    public void setSizeOfItem(double sizeOfItem) {
        this.sizeOfItem = sizeOfItem;
    }

    public double getOpacityBackground2() {
        return opacityBackground2;
    }

    public void setSizeOfItem2(double sizeOfItem2) {
        this.sizeOfItem2 = sizeOfItem2;
    }

    // Other names of the settings above, used by the screens.

    /**
     * Whether an added item joins an existing line of the same item instead of a new line.
     */
    @SerializedName("merge_same_item")
    private int mergeSameItem = 0;

    /**
     * mergeSameItem has no setter here, so it only changes through the JSON; like most flags, only
     * 1 counts as on.
     */
    public boolean isMergeSameItem() {
        return mergeSameItem == 1;
    }

    public String getIpServer() {
        return ipServer;
    }

    /**
     * Address of the POS server the device talks to.
     */
    public String refreshVersionInfo() {
        // Changes no state and picks the address exactly as getIpAddress does.
        return getIpAddress();
    }

    /**
     * 1 when the device connects to the POS over the internet, otherwise over the LAN.
     */
    public int getStatus() {
        return typeAllowConnectPos;
    }

    public int getLanOrNet() {
        return typeAllowConnectPos;
    }

    public void setLanOrNet(int lanOrNet) {
        setTypeAllowConnectPos(lanOrNet);
    }

    /**
     * True only when deviceTypeLocal is 2.
     */
    public boolean isLocalServerEnabled() {
        return isDeviceTypeLocal();
    }

    public boolean isShowOrderTime() {
        return isConfigOrderTimeframe();
    }

    public void setShowOrderTime(boolean status) {
        setConfigOrderTimeframe(status);
    }

    /**
     * Items are offered only inside their sale time when this is on.
     */
    public boolean getItemFilter() {
        return isConfigOrderTimeframe();
    }

    public boolean isCustomerInBill() {
        return isShowCustomerBill();
    }

    public void setCustomerInBill(boolean status) {
        setShowCustomerBill(status);
    }

    public boolean isInputDecimal() {
        return isEnableKeyboardDecimal();
    }

    public void setInputDecimal(boolean status) {
        setEnableKeyboardDecimal(status);
    }

    public boolean isKeyboardDotEnabled() {
        return isEnableKeyboardDecimal();
    }

    public boolean isKeyboardModeEnabled() {
        return isEnableKeyboardDecimal();
    }

    public boolean isDisplayNote() {
        return isShowNoteTable();
    }

    public void setDisplayNote(boolean status) {
        setShowNoteTable(status);
    }

    public boolean isShowSaleNote() {
        return isShowNoteTable();
    }

    public int getCheckInPhone() {
        return getCheckInPhoneText();
    }

    public void setCheckInPhone(boolean status) {
        setCheckInPhoneText(status);
    }

    /**
     * 1 keeps the check-in field's own input type, anything else limits it to phone digits.
     */
    public int getInputMode() {
        return getCheckInPhoneText();
    }

    public boolean isUiPhone() {
        return isEnableUiPhone();
    }

    public void setUiPhone(boolean status) {
        setEnableUiPhone(status);
    }

    public boolean isPhoneLayout() {
        return isEnableUiPhone();
    }

    public boolean isPosMini() {
        return isEnableUiPhone();
    }

    public boolean isVerticalLayout() {
        return isEnableUiPhone();
    }

    public boolean isBackButtonVisible() {
        return isEnableUiPhone();
    }

    public boolean isCategoryMode() {
        return isEnableUiPhone();
    }

    public boolean isCustomPeopleLabel() {
        return isEnableUiPhone();
    }

    public boolean isO2o() {
        return isEnableO2o();
    }

    public void setO2o(boolean status) {
        setEnableO2o(status);
    }

    /**
     * Returns the raw enableO2o number, so a stored 2 comes back as 2 while isO2o reports false.
     */
    public int getActiveFoodbook() {
        return getEnableO2o();
    }

    public void setO2oVoice(int voice) {
        setConfigVoiceOrderO2o(voice);
    }

    /**
     * True for any nonzero KDS mode, including 1 and 2.
     */
    public boolean isKdsEnabled() {
        return isEnableTabKds();
    }

    /**
     * KDS tab mode: 0 off, 1 requests of this device only, 2 all requests.
     */
    public int getKdsType() {
        return getEnableTabKds();
    }

    public void setKdsType(int kdsType) {
        setEnableTabKds(kdsType);
    }

    public int getFilterByDevice() {
        return getEnableTabKds();
    }

    /**
     * Menu type 1 shows the category menu.
     */
    public boolean isCateMenuType() {
        // isMenuLayout below tests the same value.
        return menuType == 1;
    }

    public boolean isMenuLayout() {
        return menuType == 1;
    }

    public boolean isShowCategory() {
        return isShowCate();
    }

    public boolean isCategoryHidden() {
        return !isShowCate();
    }

    public boolean isShowUnit() {
        return isDisplayUnitInCart();
    }

    public boolean isShipFeeEnabled() {
        return isEnableShipFee();
    }

    /**
     * areaManagerEnable has no setter here, so it comes only from the JSON.
     */
    public boolean isManagerMode() {
        return areaManagerEnable == 1;
    }

    public boolean isToppingSelectionEnabled() {
        return isConfigOrder();
    }

    public boolean isShowToppingDesc() {
        return isConfigOrder();
    }

    public boolean isShowPrice() {
        return isPayment == 1;
    }

    public boolean isSyncEnabled() {
        return isEnableIposReceiver();
    }

    public String getIgnoredTables() {
        return getTableNotSerList();
    }

    public int getColumnCount() {
        return getColumnTable();
    }

    /**
     * Not part of this config's JSON; the code is read from the app's current device on each call.
     */
    public String getDeviceCode() {
        return App.getInstance().getDevice().getDeviceCode();
    }

    /**
     * Read from the app's data store on each call rather than stored here.
     */
    public String getPosName() {
        return App.getInstance().getDataStore().getStoreName();
    }

    // Layout settings of the two item card samples.

    public String getSampleType() {
        return getInterfaceSample();
    }

    public void setSampleType(String sampleType) {
        setInterfaceSample(sampleType);
    }

    /**
     * Sample 1 accessors map to the unsuffixed fields and sample 2 accessors map to the fields
     * ending in 2. None of them checks the range of the value stored.
     */
    public double getSample1Opacity() {
        return getOpacityBackground();
    }

    public void setSample1Opacity(double opacity) {
        setOpacityBackground(opacity);
    }

    public double getSample2Opacity() {
        return getOpacityBackground2();
    }

    public void setSample2Opacity(double opacity) {
        setOpacityBackground2(opacity);
    }

    public double getSample1TextSize() {
        return getSizeOfItem();
    }

    public void setSample1TextSize(double textSize) {
        setSizeOfItem(textSize);
    }

    public double getSample2TextSize() {
        return getSizeOfItem2();
    }

    public void setSample2TextSize(double textSize) {
        setSizeOfItem2(textSize);
    }

    /**
     * Returns rowItemName, which defaults to 1 when the key is absent.
     */
    public int getSample1LineMode() {
        return getRowItemName();
    }

    public void setSample1LineMode(int lines) {
        setRowItemName(lines);
    }

    public int getSample2LineMode() {
        return getRowItemName2();
    }

    public void setSample2LineMode(int lines) {
        setRowItemName2(lines);
    }

    public int getScannerMode() {
        return getNotUseScanner();
    }

    /**
     * Same exact-match lookup as isPdaPaymentMethodBlocked.
     */
    public boolean isExcluded(String paymentMethodId) {
        return isPdaPaymentMethodBlocked(paymentMethodId);
    }

    public boolean isDecimalQuantity() {
        return isEnableKeyboardDecimal();
    }

    public boolean isDecimalQuantityEnabled() {
        return isEnableKeyboardDecimal();
    }

    public boolean isKeyboardOptionEnabled() {
        return isEnableKeyboardDecimal();
    }

    public boolean isToppingDescEnabled() {
        return isConfigOrder();
    }

    /**
     * The default menu type shows one plain item list; the category menu shows sections.
     */
    public boolean isRecyclerMode() {
        return isMenuTypeDefault();
    }

    /**
     * A QR shown on the device may be closed by tapping it, unless it is mirrored on a second
     * screen for the customer.
     */
    public boolean isQrClosable() {
        // Only a stored 1 makes this false; 0, which is the default, or any other value leaves the
        // QR closable.
        return dualScreenEnable != 1;
    }
}
