/*
 * Shows a dialog for adding one menu item to a sale, with a header giving name and price, an
 * image, a description, a quantity field with up and down buttons and an on-screen number
 * keyboard, and a note field. newInstance stores the item, customization, source id and listener
 * in fields. When both item and customization are set, onCreate derives an upper quantity bound
 * from them, and updateUpButton later uses that bound to gate the up button. onCreateView binds
 * the views and onViewCreated fills them, dismissing at once when there is no item. Pressing Add
 * builds a DmSaleDetail from the entered quantity and note, hands it to the listener and closes
 * the dialog.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.customization.CustomizationChoice;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import app.device.DeviceConfig;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.Utilities;

import java.math.BigDecimal;
import java.util.ArrayList;

public class AddSaleDetailFragment extends BaseDialog {
    // :: constants
    final protected static String TAG = "com.norrevik.fabipda.fragment.order.w";

    // :: Variables
    private MenuItem2 item;
    /**
     * Source id passed to both getPriceForSource and SaleHelper.createDetailForItem, so the header
     * price and the saved detail are looked up for the same source.
     */
    private String parentId = "";
    private OnSaleDetailSavedListener listener;
    private DeviceConfig settings;
    /**
     * Integer.MAX_VALUE means no upper limit. updateUpButton and calculateQuantities both rely on this.
     */
    private int maxQuantity = Integer.MAX_VALUE;
    /**
     * calculateQuantities sets this to the customization's minimum permitted count; otherwise it
     * keeps its initial 1.
     */
    private int totalQuantity = 1;
    /**
     * The choice group the item is being added to; calculateQuantities and checkQuantity both read
     * its items and limits.
     */
    private CustomizationChoice customization;
    /**
     * checkCustomizations requires every entry to report a valid total; an empty list passes.
     */
    private ArrayList<CustomizationChoice> customizations = new ArrayList<>();


    // ------------------------------------------------------------------------------------------------
//        :  View object bindings
// ------------------------------------------------------------------------------------------------
    private View contentView;

    private ImageView closeButton;

    private SimpleDraweeView image;

    private TextView headerText;

    private View downButton;

    private View upButton;

    private EditText quantityEdit;

    private EditText noteEdit;

    private View keyboardLayout;

    private TextView description;

    private View descriptionLayout;

    private View descriptionLine;

    // ------------------------------------------------------------------------------------------------
//        :  Override listener
// ------------------------------------------------------------------------------------------------
    protected int getLayoutId() {
        return R.layout.fragment_add_sale_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so that onStart, which runs later, can pick the window size from it.
        settings = App.getInstance().getDevice().getConfig();
        //compute quantities
        if (item != null && customization != null)
            calculateQuantities();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), null);
        contentView = view;
        headerText = (TextView) view.findViewById(R.id.header_text);
        description = (TextView) view.findViewById(R.id.des);
        closeButton = (ImageView) view.findViewById(R.id.btn_icon1);
        moreButton = (TextView) view.findViewById(R.id.add_item);
        upButton = view.findViewById(R.id.up);
        downButton = view.findViewById(R.id.down);
        quantityEdit = (EditText) view.findViewById(R.id.quantity);
        quantityEdit.post(() -> focusQuantity());
        moreButton.setOnClickListener(this::onAddClicked);
        rootView = view.findViewById(R.id.parent);

        noteEdit = (EditText) view.findViewById(R.id.note);
        noteEdit.clearFocus();
        keyboardLayout = view.findViewById(R.id.layout_keybroad);
        keyboard = new NumberKeyboard(view.findViewById(R.id.number_keyboard));
        image = (SimpleDraweeView) view.findViewById(R.id.image);
        descriptionLayout = view.findViewById(R.id.layout_des);
        descriptionLine = view.findViewById(R.id.line_des);
        attachTouchListeners(rootView);
        View layoutQuantity = view.findViewById(R.id.include7);
        layoutQuantity.setBackgroundColor(getResources().getColor(R.color.gray_3));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window;
        if (dialog != null) {
            // Phone UI fills the whole screen; otherwise the width wraps the content and only the
            // height fills the screen.
            boolean fullScreen = settings.isEnableUiPhone();
            window = dialog.getWindow();
            if (fullScreen) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindData dereferences item on its first line, so without an item the dialog closes
        // before any binding happens.
        if (item == null) {
            dismiss();
            return;
        }
        bindData();
        setupListeners();
        updateAddButton();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires window features to be requested before content is set, which is why
        // this is done as the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.animation_subtoping;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Uses contentView as the anchor to drop any soft keyboard still open for the quantity or
        // note field.
        Utilities.hideKeyboard(contentView, activity);
    }

    // ------------------------------------------------------------------------------------------------
//        :  Internal methods
// ------------------------------------------------------------------------------------------------
    private void bindData() {
        // The price is cast to long before formatting, so any fractional part is dropped from the
        // displayed text.
        String price = MoneyFormat.format((long) item.getPriceForSource(parentId));
        if (item.isVirtualItem()) {
            price = price + " " + activity.getString(R.string.virtual_item);
        }
        // The item name is HTML-encoded because it is spliced into markup that setHtmlText
        // renders; the formatted price is inserted as it is.
        String title = "<b><font color=\"#363636\">" + TextUtils.htmlEncode(String.valueOf(item.getItemName())) + "</font></b>"
                + " - "
                + "<font color=\"#0560A6\">" + price + "</font>";
        Utilities.setHtmlText(headerText, title);

        moreButton.setText(App.getInstance().getResourceText(R.string.add));

        keyboard.setOnKeyClickListener(value -> {
            onKeyboardValue(value);
        });

        keyboard.setOptionEnabled(App.getInstance().getDevice().getConfig().isKeyboardOptionEnabled());

        // The field's current text is parsed as an int so the up button starts out matching the
        // current quantity against maxQuantity.
        int quantity = Integer.parseInt(quantityEdit.getText().toString());
        updateUpButton(quantity);

        if (!TextUtils.isEmpty(item.getThumbImagePath()))
            image.setImageURI(item.getThumbImagePath());
        else
            image.setActualImageResource(R.drawable.default_square);

        description.setText(item.getDescription());

        // The divider is hidden together with the description so that no empty section is left
        // behind.
        if (TextUtils.isEmpty(item.getDescription())) {
            descriptionLayout.setVisibility(View.GONE);
            descriptionLine.setVisibility(View.GONE);
        }
    }

    /**
     * Example: max permitted 5, other items in the customization with quantities 2 and 1, so total
     * is 3 and maxQuantity becomes 2; the up button then turns off once the field reaches 2.
     */
    private void calculateQuantities() {
        double total = 0;
        // quantity already taken by the other items of this customization
        for (SaleItem item : customization.getItems()) {
            // Entries for this same item id are skipped so that its earlier quantity does not
            // count against its own limit.
            if (!item.getItemId().equals(this.item.getItemId()))
                total += item.getQuantity();
        }
        totalQuantity = customization.getMinPermitted();
        DebugLog.logDebug(TAG, "Quanity " + total + "/ " + customization.getMinPermitted() + "/ " + customization.getMaxPermitted());

        // A maximum of 0 leaves maxQuantity at Integer.MAX_VALUE, that is, no limit.
        if (customization.getMaxPermitted() != 0) {
            maxQuantity = (int) (customization.getMaxPermitted() - total);
        }
    }

    private void setupListeners() {
        closeButton.setOnClickListener(this::onCloseClicked);
        downButton.setOnClickListener(this::onDownClicked);
        upButton.setOnClickListener(this::onUpClicked);
        quantityEdit.setOnClickListener(this::onQuantityClicked);
        keyboardLayout.setOnClickListener(this::onKeyboardHideClicked);
    }

    private void updateUpButton(int newQuantity) {
        // Strictly below the bound: with maxQuantity 2, quantity 1 keeps the button on and
        // quantity 2 dims it to half alpha and disables it.
        if (newQuantity < maxQuantity) {
            upButton.setEnabled(true);
            upButton.setAlpha(1f);
        } else {
            upButton.setEnabled(false);
            upButton.setAlpha(0.5f);
        }
    }

    private void updateAddButton() {
        // Both checks must pass; the button is otherwise shown at half alpha and ignores taps.
        if (checkCustomizations() && checkQuantity()) {
            moreButton.setEnabled(true);
            moreButton.setAlpha(1.0f);
        } else {
            moreButton.setEnabled(false);
            moreButton.setAlpha(0.5f);
        }
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onDownClicked(View view) {
        changeQuantity(false);
    }

    private void onUpClicked(View view) {
        changeQuantity(true);
    }

    private void onKeyboardValue(int value) {
        // Key presses reach the quantity field only while it can take focus;
        // NumberKeyboard.inputKey applies the key to its text.
        if (quantityEdit.isFocusable()) {
            keyboard.inputKey(quantityEdit, value);
        }
    }

    private void onAddClicked(View view) {
        saveDetail();
    }

    private void onQuantityClicked(View view) {
        // The slide-in animation starts before the layout is made visible.
        showKeyboard();
        keyboardLayout.setVisibility(View.VISIBLE);

    }

    private void onKeyboardHideClicked(View view) {
        hideKeyboard();
        keyboardLayout.setVisibility(View.GONE);
    }

    // ------------------------------------------------------------------------------------------------
//        :  Internal methods
// ------------------------------------------------------------------------------------------------
    private void changeQuantity(boolean plus) {
        // If the text does not parse, or decreasing would go below 1, the method returns without
        // touching the field or the up button.
        BigDecimal quantity = stepQuantity(quantityEdit.getText().toString(), plus);
        if (quantity == null)
            return;

        quantityEdit.setText(quantity.toPlainString());

        // intValue drops any fraction, so 2.5 is compared to maxQuantity as 2.
        updateUpButton(quantity.intValue());
    }

    private void showKeyboard() {
        // Both animations are loaded through activity, so they need the fragment to be attached to
        // it.
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        keyboardLayout.startAnimation(a);
    }

    private void hideKeyboard() {
        Animation a = AnimationUtils.loadAnimation(activity, R.anim.slide_out_top);
        keyboardLayout.startAnimation(a);
    }

    // Only logs the quantities; the check always passes.
    private boolean checkQuantity() {
        double total = 0;
        // Sums the other items' quantities the same way calculateQuantities does, but only to log
        // them against isCountAllowed.
        for (SaleItem item : customization.getItems()) {
            if (!item.getItemId().equals(this.item.getItemId()))
                total += item.getQuantity();
        }

        DebugLog.logDebug(TAG, "Quantiry parent " + total + "/ " + quantityEdit.getText().toString() + "/ " + customization.isCountAllowed(total));

        return true;
    }

    private boolean checkCustomizations() {
        // Stops at the first choice whose total is invalid.
        for (CustomizationChoice choice : customizations) {
            if (!choice.isTotalValid()) return false;
        }

        DebugLog.logDebug(TAG, "Check 1.2 Done True");

        return true;
    }

    private void focusQuantity() {
        // Run via post from onCreateView, so the soft keyboard is hidden after the field is laid
        // out and only the number keyboard is used for quantity.
        Utilities.hideKeyboard(quantityEdit, activity);
    }

    /**
     * Order matters here. Quantity and note are set before updatePrice, the combo fields before
     * updateAmount, and the amount is computed last. The dialog closes even when there is no
     * listener or the quantity is empty.
     */
    private void saveDetail() {
        String quantity = quantityEdit.getText().toString();

        if (listener != null && !TextUtils.isEmpty(quantity)) {
            DmSaleDetail detail = SaleHelper.createDetailForItem(item, parentId);
            // Parsed as double; an empty field is skipped above.
            detail.setQuantity(Double.parseDouble(quantity));
            detail.setNote(noteEdit.getText().toString().trim());
            detail.updatePrice();

            if (item.isCombo()) {
                // The combo id joins the item id and this detail object's hash code with an
                // asterisk.
                detail.setComboId(Utilities.joinWithAsterisk(item.getItemId(), detail.hashCode() + ""));
                detail.setPromotionId(item.getPromotionId());
            }
            detail.updateAmount();
            listener.onSaleDetailSaved(detail);
        }

        dismiss();
    }

    // ------------------------------------------------------------------------------------------------
//        :  External methods
// ------------------------------------------------------------------------------------------------
    public interface OnSaleDetailSavedListener {
        void onSaleDetailSaved(DmSaleDetail saleDetail);
    }

    // :: external static methods
    public static AddSaleDetailFragment newInstance(MenuItem2 item, CustomizationChoice customization, String parentId, OnSaleDetailSavedListener listener) {

        // The arguments are kept only in fields of this instance; onCreate and onViewCreated read
        // them from there.
        AddSaleDetailFragment fragment = new AddSaleDetailFragment();
        fragment.item = item;
        fragment.parentId = parentId;
        fragment.customization = customization;
        fragment.listener = listener;

        return fragment;
    }
}
