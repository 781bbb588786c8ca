/*
 * Lets the user build a one-off custom sale line (name, price, quantity, optional VAT, type, class
 * and unit) and passes it to a listener. onCreate loads store settings, onCreateView finds the
 * views and calls setupViews, which reads those settings to show or hide VAT and wires every
 * input. Menu and unit picks look up codes from the DAOs and store them in fields, which
 * buildSaleDetail copies into a DmSaleDetail. That happens once submitSale's checks all pass. On
 * view creation the dialog broadcasts DIALOG_CUSTOMESALE_SINGLE and then registers a receiver for
 * that action, which dismisses this instance. The receiver is unregistered on dismiss.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.database.ItemClassDao;
import com.norrevik.fabipda.database.ItemTypeDao;
import com.norrevik.fabipda.database.UnitDao;
import com.norrevik.fabipda.model.ProductUnit;
import com.norrevik.fabipda.model.item.DmItemType;
import com.norrevik.fabipda.model.item.ItemClass;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;

import app.device.DeviceConfig;

/**
 * 自定义商品弹窗
 */

public class CustomSaleDialog extends BaseDialog {

    /**
     * Type defaults to the custom-sale code and label until applyCategory finds a matching type
     * name.
     */
    private String itemTypeCode = "CUSTOMESALE", itemTypeName = App.getInstance().getResourceText(R.string.custome_sale);

    /**
     * Stay empty unless applyUnit finds a unit whose id matches the selected one.
     */
    private String unitCode = "", unitName = "";


    /**
     * Class code defaults to ITEM_TYPE_OTHER with an empty name; applyItemClass replaces both only
     * on a name match.
     */
    private String itemClassCode = "ITEM_TYPE_OTHER", itemClassName = "";

    private EditText nameInput, priceInput, quantityInput, vatInput;
    private View upButton, downButton;
    private SaleDetailListener listener;
    private TextView categoryText, unitText, itemClassText;
    private View vatLayout, vatLine;
    private StoreSettings storeSettings;


    private UnitDao unitRepo;
    private ItemTypeDao itemTypeRepo;
    private ItemClassDao itemClassRepo;
    private MainBroadcastReceiver mainReceiver;

    /**
     * Sent before this instance registers its own receiver for the same action (see
     * onViewCreated), so the listeners it reaches are other instances' receivers.
     */
    private void broadcastSingleDialog() {
        Intent intentSingle = new Intent();
        intentSingle.setAction("DIALOG_CUSTOMESALE_SINGLE");
        App.getInstance().dispatchLocalIntent(intentSingle);
    }
    /**
     * Lists only item types whose active flag is 1. The menu item's title is the type name, which
     * applyCategory later uses to look the type up again.
     */
    private void showCategoryMenu() {
        PopupMenu popupMenu = new PopupMenu(activity, categoryText, Gravity.TOP);
        final ArrayList<DmItemType> choiceItemsList;
        choiceItemsList = itemTypeRepo.getItemTypes();
        for (DmItemType itemType : choiceItemsList){
            if (itemType.getActive() == 1){
                popupMenu.getMenu().add(itemType.getItemTypeName());
            }
        }
        popupMenu.setOnMenuItemClickListener(this::onCategoryItemSelected);
        popupMenu.show();
    }

    /**
     * Lists active item classes by name, then adds one extra entry with the custom_sale label.
     * Picking that entry changes the code only if some class carries the same name.
     */
    private void showItemClassMenu() {
        PopupMenu popupMenu = new PopupMenu(activity, itemClassText, Gravity.TOP);

        final ArrayList<ItemClass> choiceItemsList;
        choiceItemsList = itemClassRepo.getItemClasses();
        for (ItemClass itemClass : choiceItemsList) {
            if (itemClass.getActive() == 1) {
                popupMenu.getMenu().add(itemClass.getItemClassName());
            }
        }
        popupMenu.getMenu().add(App.getInstance().getResourceText(R.string.custom_sale));
        popupMenu.setOnMenuItemClickListener(this::onItemClassItemSelected);
        popupMenu.show();
    }

    private void showUnitDialog() {
        AddUnitDialog.newInstance(this::onUnitSelected).show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Any exception from unregistering is swallowed, for example when no receiver was registered
     * because the view was never created.
     */
    private void unregisterMainReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mainReceiver);
            DebugLog.logDebug(TAG, "unRegistMainBroadCast");
        } catch (Exception e) {
            // unregister failures are ignored
        }
    }

    /**
     * Shows fieldName as the toast text when the check fails, so the caller passes the full
     * message, not only a label.
     */
    private boolean checkValid(boolean condition, String fieldName) {
        if (!condition) {
            ToastUtils.showTextToast(App.getInstance(), fieldName);
        }
        return condition;
    }

    private boolean validateItemType() {
        // Evaluates as (code non-empty and not "CUSTOMESALE") or (flag 2 not set). The custom-sale
        // type is therefore rejected only when the store sets prevent flag 2.
        boolean itemTypeValid = !TextUtils.isEmpty(itemTypeCode) && !itemTypeCode.equals("CUSTOMESALE") || !storeSettings.hasPreventCreateCustomItemFlag(2);
        if (!itemTypeValid) {
            ToastUtils.showMessageToast(App.getInstance().getResourceText(R.string.require_select_item_type));
        }
        return itemTypeValid;
    }

    private boolean isNameFilled() {
        String name = nameInput.getText().toString().trim();
        if (name.length() == 0) {
            return false;
        }
        return true;
    }
    /**
     * Accepts 0 to 1,000,000,000 inclusive after currency parsing. For example "0" passes, while
     * an amount parsing above one billion fails.
     */
    private boolean isPriceValid() {
        String priceStr = priceInput.getText().toString().trim();
        if (priceStr.length() == 0) {
            return false;
        }
        double price = MoneyFormat.parseCurrency(priceStr);
        if (price < 0 || price > 1000000000) {
            return false;
        }
        return true;
    }
    /**
     * Requires a parsed value greater than 0 and at most 9999. For example "0" fails, "0.5" passes
     * and "10000" fails.
     */
    private boolean isQuantityValid() {
        String quantityStr = quantityInput.getText().toString();
        if (quantityStr.length() == 0) {
            return false;
        }
        double quantity = MoneyFormat.parseCurrency(quantityStr);
        if (quantity <= 0 || quantity > 9999) {
            return false;
        }
        return true;
    }

    /**
     * Validate that VAT is not empty when the store uses VAT type 3/4 or 5 and requires it
     * @return false if VAT is required but empty, else true
     */
    private boolean validateVat() {
        String vat = vatInput.getText().toString();
        // Blocking needs all three: a VAT type of 3, 4 or 5, an empty field, and prevent flag 1 on
        // the store.
        boolean check = ((storeSettings.isVatType3OrVatType4() || storeSettings.isVatType5())
                && TextUtils.isEmpty(vat)
                && storeSettings.hasPreventCreateCustomItemFlag(1));
        if (check) {
            ToastUtils.showMessageToast(App.getInstance().getResourceText(R.string.vat) + " " + App.getInstance().getResourceText(R.string.not_empty));
        }
        return !check;
    }

    private class ViewIdWatcher implements TextWatcher {
        private View view;
        private ViewIdWatcher(View view) {
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void afterTextChanged(Editable editable) {
            view.getId();
        }
    }
    private void bindNameWatcher(){
        TextView textView = nameInput;
        textView.addTextChangedListener(new ViewIdWatcher(textView));

    }
    /**
     * Runs the checks in this order and stops at the first failure, so only one toast shows: name,
     * price, quantity, item type, then VAT.
     */
    private void submitSale() {
        if (!checkValid(isNameFilled(), App.getInstance().getResourceText(R.string.item_name) + " " + App.getInstance().getResourceText(R.string.not_empty)))
            return;
        else if (!checkValid(isPriceValid(), App.getInstance().getResourceText(R.string.price) + " " + App.getInstance().getResourceText(R.string.not_empty)))
            return;
        else if (!checkValid(isQuantityValid(), App.getInstance().getResourceText(R.string.err_msg_stock_quantity)))
            return;
        else if (!validateItemType())
            return;
        else if (!validateVat())
            return;

        // The listener gets the detail before dismiss() runs. A null listener skips delivery but still
        // reaches dismiss().
        if (null != listener) {
            listener.onSaleDetail(buildSaleDetail());
        }
        dismiss();
    }

    /**
     * Reads the form as it is at submit time; the type, class and unit fields hold whatever the
     * last menu or unit pick set.
     */
    private DmSaleDetail buildSaleDetail() {
        DmSaleDetail saleDetail = new DmSaleDetail();
        // A fresh read of store settings, separate from the field loaded in onCreate.
        StoreSettings storeSettings = App.getInstance().getDataStore().getStoreSettings();
        // The VAT rate is copied only for types 3 and 4, not for type 5, even though setupViews
        // shows the field for type 5 as well.
        if (storeSettings.isVatType3OrVatType4()) {
            String vatStr = vatInput.getText().toString();
            if (!TextUtils.isEmpty(vatStr)) {
                // Converts the typed percent to a fraction: "10" becomes 0.1.
                saleDetail.setVatTaxRate(Double.parseDouble(vatStr) / 100);
            }
        }
        saleDetail.setItemTypeId(itemTypeCode);
        saleDetail.setItemTypeName(itemTypeName);
        saleDetail.setUnitId(unitCode);
        //Set default itemClass
        saleDetail.setItemClassId(itemClassCode);
        saleDetail.setItemClassName(itemClassName);

        // A name of only spaces falls back to the custom_sale text. Otherwise the untrimmed input
        // is stored.
        saleDetail.setItemName(nameInput.getText().toString().trim().length() > 0 ?
                nameInput.getText().toString() : getResources().getString(R.string.custom_sale));

        // Only an exactly empty string maps to 0. Anything else goes through parseCurrency, and
        // the parsed price also becomes the original price.
        String priceStr = priceInput.getText().toString();
        if ("".equals(priceStr)) {
            saleDetail.setPrice(0.0);
            saleDetail.setOriginalPrice(0.0);
        } else {
            saleDetail.setPrice(MoneyFormat.parseCurrency(priceStr));
            saleDetail.setOriginalPrice(saleDetail.getPrice());
        }
        String quantityStr = quantityInput.getText().toString();
        if ("".equals(quantityStr)) {
            saleDetail.setQuantity(0.0);
        } else {
            saleDetail.setQuantity(MoneyFormat.parseCurrency(quantityStr));
        }
        // The current millisecond time makes each custom line's id differ from the previous one,
        // for example "CUSTOMESALE*" followed by the epoch millis.
        saleDetail.setItemId("CUSTOMESALE*" + System.currentTimeMillis());
        return saleDetail;
    }

    /**
     * A new receiver object is created on each call; unregisterMainReceiver removes the instance
     * stored in mainReceiver.
     */
    private void registerMainReceiver() {
        mainReceiver = new MainBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIALOG_CUSTOMESALE_SINGLE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mainReceiver, intentFilter);
    }

    //region LISTENER
    private void onKeyboardInput(int key) {
        // The focused quantity field receives the digit; otherwise the price field does.
        if (quantityInput.isFocused()) {
            keyboard.inputDigit(quantityInput, key);
        } else {
            keyboard.inputDigit(priceInput, key);
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onAddClick(View view) {
        submitSale();
    }

    private void onUnitClick(View view) {
        showUnitDialog();
    }

    private void onCategoryClick(View view) {
        showCategoryMenu();
    }

    private void onItemClassClick(View view) {
        showItemClassMenu();
    }

    private void onQuantityDownClick(View view) {
        adjustQuantity(false);
    }

    private void onQuantityUpClick(View view) {
        adjustQuantity(true);
    }

    private void focusNameInput() {
        Utilities.showKeyboard(nameInput, activity);
    }

    //endregion////////////////////////////////////////////////////////////////////
    //region OTHERS
    private boolean onCategoryItemSelected(MenuItem item) {
        String cateName = String.valueOf(item.getTitle());
        categoryText.setText(item.getTitle());
        applyCategory(cateName);
        return false;
    }

    private boolean onItemClassItemSelected(MenuItem item) {
        String itemClasName = String.valueOf(item.getTitle());
        itemClassText.setText(item.getTitle());
        applyItemClass(itemClasName);
        return false;
    }

    /**
     * The unit's numeric id is turned into a string before the lookup in applyUnit. The label
     * shows the unit name whether or not the lookup then matches.
     */
    private void onUnitSelected(ProductUnit unit) {
        unitText.setText(unit.getUnitName());
        applyUnit(String.valueOf(unit.getId()));
    }

    /**
     * Only way to attach the listener; a dialog built without it still validates and dismisses,
     * but delivers nothing.
     */
    public static CustomSaleDialog newInstance(SaleDetailListener listener) {
        CustomSaleDialog dialog = new CustomSaleDialog();
        dialog.listener = listener;
        return dialog;
    }
    //endregion/////////////////////////////////////////////////////////////////////

    private void setupViews() {
        // VAT controls appear for types 3, 4 and 5, and the field starts with the store's VAT
        // value. For any other type the whole VAT row and divider are hidden.
        if (storeSettings.isVatType3OrVatType4()
                || storeSettings.isVatType5()) {
            vatLayout.setVisibility(View.VISIBLE);
            vatLine.setVisibility(View.VISIBLE);
            vatInput.setText("" + storeSettings.getValueVat());
        } else {
            vatLayout.setVisibility(View.GONE);
            vatLine.setVisibility(View.GONE);
        }
        unitRepo = UnitDao.getInstance(activity);
        // Item type and class DAOs are obtained with a null context, unlike UnitDao, which is
        // given the activity.
        itemTypeRepo = ItemTypeDao.getInstance(null);
        itemClassRepo = ItemClassDao.getInstance(null);
        DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
        keyboard.setDecimalEnabled((deviceConfig.isEnableKeyboardDecimal()));
        // Quantity starts at 1, which passes isQuantityValid without user input.
        quantityInput.setText(MoneyFormat.formatNumber(1.0));
        bindFocusKeyboard(nameInput);
        setupInputField(priceInput);
        setupInputField(quantityInput);
        keyboard.setKeyListener(this::onKeyboardInput);
        closeButton.setOnClickListener(this::onCloseClick);
        moreButton.setOnClickListener(this::onAddClick);
        unitText.setOnClickListener(this::onUnitClick);
        categoryText.setOnClickListener(this::onCategoryClick);
        itemClassText.setOnClickListener(this::onItemClassClick);
        categoryText.setText(App.getInstance().getResourceText(R.string.custom_sale));
        downButton.setOnClickListener(this::onQuantityDownClick);
        upButton.setOnClickListener(this::onQuantityUpClick);
        bindNameWatcher();

        // Caps typed VAT at 100. Setting "100" fires this watcher again, but 100 is not above 100,
        // so it stops there. Text that does not parse as a double is left alone.
        vatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                if(!TextUtils.isEmpty(editable.toString())){
                    double a;
                    try {
                        a = Double.parseDouble(editable.toString());
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (a > 100) vatInput.setText("100");
                }
            }
        });
    }
    /**
     * Receives the DIALOG_CUSTOMESALE_SINGLE intent sent by a newly opened instance and runs dismiss().
     * Any exception from it is ignored.
     */
    private class MainBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                dismiss();
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Increase always adds 1. Decrease is ignored at 1 or below, so 3 becomes 2 but 1 stays 1; a
     * value such as 1.5 still drops to 0.5.
     */
    private void adjustQuantity(boolean isIncrease) {
        // Parses with the same currency parser used on submit, so decimal and formatted values work.
        double quantity = MoneyFormat.parseCurrency(quantityInput.getText().toString());
        if (isIncrease) {
            quantity++;
        } else {
            if (quantity <= 1) {
                return;
            }
            quantity--;
        }
        quantityInput.setText(MoneyFormat.formatPreciseNumber(quantity));
    }

    /**
     * Scans every stored type and keeps the last one whose name equals the picked title. The
     * custom_sale label resets to the CUSTOMESALE code only inside the loop, so an empty type list
     * leaves the previous values in place.
     */
    private void applyCategory(String cateName) {
        final ArrayList<DmItemType> cateList = itemTypeRepo.getItemTypes();
        for (DmItemType cate : cateList){
            if (cateName.equals(cate.getItemTypeName())){
                itemTypeCode =  cate.getItemTypeId();
                itemTypeName = cate.getItemTypeName();
            }
            if (cateName.equals(App.getInstance().getResourceText(R.string.custom_sale))){
                itemTypeCode = "CUSTOMESALE";
                itemTypeName = App.getInstance().getResourceText(R.string.custom_sale);
            }
        }
    }

    /**
     * Last class whose name matches wins. With no match, the previous code and name are kept,
     * which for the default is ITEM_TYPE_OTHER.
     */
    private void applyItemClass(String itemClassName) {
        final ArrayList<ItemClass> itemClassList;
        itemClassList = itemClassRepo.getItemClasses();
        for (ItemClass itemClass : itemClassList) {
            if (itemClassName.equals(itemClass.getItemClassName())){
                itemClassCode = itemClass.getItemClassId();
                this.itemClassName = itemClass.getItemClassName();
            }
        }
    }

    /**
     * Copies the unit's code and name for the last unit whose id equals the given string; no match
     * keeps the earlier values.
     */
    private void applyUnit(String unitId) {
        final ArrayList<ProductUnit> units;
        units = unitRepo.queryAll();
        for (ProductUnit unit : units){
            if (unitId.equals(unit.getId())){
                unitCode    =   unit.getUnitId();
                unitName    =   unit.getUnitName();
            }
        }
    }

    //region INTERFACE
    public interface SaleDetailListener {
        void onSaleDetail(DmSaleDetail saleDetail);
    }

    // The order screen's name for SaleDetailListener.
    public interface CustomItemListener extends SaleDetailListener {
        void onSaleDetailCreated(DmSaleDetail saleDetail);

        /**
         * Routes SaleDetailListener's callback to onSaleDetailCreated, so implementers of this
         * interface override only that method.
         */
        default void onSaleDetail(DmSaleDetail saleDetail) {
            onSaleDetailCreated(saleDetail);
        }
    }
    //endregion///////////////////////////////////////////////////////////////////

    protected int getLayoutId() {
        DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();
        if (deviceConfig.isEnableUiPhone()) {
            return R.layout.popup_custom_sale_phone;
        } else {
            return R.layout.popup_custom_sale;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The value from getActivity() must be a BaseActivity, otherwise the cast throws ClassCastException.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here because onCreate runs before onCreateView, and setupViews and the VAT checks
        // read this field.
        this.storeSettings = App.getInstance().getDataStore().getStoreSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), null);
        keyboard = new NumberKeyboard(rootView.findViewById(R.id.number_keyboard));
        priceInput = rootView.findViewById(R.id.price);
        nameInput = rootView.findViewById(R.id.name);
        quantityInput = rootView.findViewById(R.id.quantity);
        moreButton = rootView.findViewById(R.id.add_item);
        closeButton = rootView.findViewById(R.id.btn_icon1);
        headerText = rootView.findViewById(R.id.header_text);
        upButton = rootView.findViewById(R.id.up);
        downButton = rootView.findViewById(R.id.down);
        // The field holds the inner "parent" view, while the method returns the full inflated
        // root.
        this.rootView = rootView.findViewById(R.id.parent);
        categoryText = rootView.findViewById(R.id.cate);
        vatInput = rootView.findViewById(R.id.vat);
        vatLayout = rootView.findViewById(R.id.layout_vat);
        vatLine = rootView.findViewById(R.id.line_vat);
        unitText = rootView.findViewById(R.id.unit);
        itemClassText = rootView.findViewById(R.id.item_class);
        // Touch and keyboard hooks are attached before setupViews, which then binds the
        // field-specific listeners.
        attachTouchListeners(this.rootView);
        setupKeyboardListener(rootView);
        setupViews();
        return rootView;
    }

    @Override
    protected void onKeyboardShown() {
        // Clears the number keyboard's input state each time the soft keyboard appears.
        keyboard.reset();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        DeviceConfig deviceConfig = App.getInstance().getDevice().getDeviceConfig();

        // Only for phone UI: the window fills the screen with a transparent background and hides
        // the status and navigation bars in sticky immersive mode.
        if (dialog != null && dialog.getWindow() != null && deviceConfig.isEnableUiPhone()) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerText.setText(R.string.create_cus_sale);
        // Posted so the soft keyboard is requested after the view is attached, rather than during
        // view creation.
        nameInput.post(this::focusNameInput);
        // Broadcasting before registering means the single-dialog intent is already sent before
        // this instance starts listening for it.
        broadcastSingleDialog();
        registerMainReceiver();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Pairs with registerMainReceiver in onViewCreated so a dismissed dialog no longer reacts
        // to later instances.
        unregisterMainReceiver();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog=super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations= R.style.PopupAnimation;
        // A touch outside the popup cancels it without submitting, just like the close button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }



}
