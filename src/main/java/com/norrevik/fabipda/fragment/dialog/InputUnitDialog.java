/*
 * Edits the quantity, secondary quantity, price, discount and note of one sale line in a dialog
 * with an on-screen number keypad, and hands the edited line back through SaveListener.
 * newInstance sets the starting quantities on the given DmSaleDetail, which the dialog then
 * changes in place: the quantity watchers and +/- buttons write to it as the user types, while
 * price, discount and note are only applied in saveChanges. The add button first checks the
 * quantity, then the price and discount: a changed price or a discount needs the matching session
 * permission and a confirmation before saving, and otherwise the line is saved at once. A local
 * "DIALOG_SINGLE_EDIT" broadcast is sent when the view is created, and a receiver listens for it
 * until dismissal, so each new instance closes any earlier one.
 */
package com.norrevik.fabipda.fragment.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.customview.MoneyTextWatcher;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.InputNoteDialog;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.kyleduo.switchbutton.SwitchButton;

import app.device.DeviceConfig;
import app.session.Session;

public class InputUnitDialog extends BaseDialog {
    /**
     * Tag for the DebugLog calls in unregisterReceiver and onResume; it is taken from the runtime
     * class, so a subclass logs under its own name.
     */
    protected final String logTag = getClass().getSimpleName();
    private EditText discountInput;
    private EditText priceInput;
    private EditText quantityUnit2Input;
    private EditText quantityInput;
    private View subUnit2Button;
    private View subButton;
    private View addUnit2Button;
    private View addButton;
    private TextView unit2Text;
    private TextView unit1Text;
    private TextView noteText;
    private TextView discountNameText;
    private TextView discountValueText;
    private TextView amountTitleText;
    private View unit2Layout;
    /**
     * The caller's own sale line, mutated directly: quantity changes made while typing stay on it
     * even if the dialog is closed without saving.
     */
    private DmSaleDetail detail;
    private SaleOrder sale;
    private SaveListener listener;
    private SwitchButton discountSwitch;
    private SingleEditReceiver singleEditReceiver;
    /**
     * When true, isPriceChanged is always false, so an entered price is never applied and never
     * asks for the CHANGE_PRICE permission.
     */
    private boolean priceLocked = false;
    private LinearLayout noteLayout;
    private View discountDirectLayout;
    private View amountDirectLayout;

    // Routes keypad input to the focused input field.
    private void repeatKeyStep(int i) {
        // The focused discount or unit-2 field receives keypad input; otherwise the quantity
        // field does. priceInput never receives keys from here.
        if (discountInput.isFocused()) {
            keyboard.sendKey(discountInput, i);
        } else if (quantityUnit2Input.isFocused()) {
            keyboard.sendKey(quantityUnit2Input, i);
        } else {
            keyboard.sendKey(quantityInput, i);
        }
    }

    /**
     * Compares against priceOrg, which populateViews also writes into priceInput; e.g. priceOrg
     * 20000 with the field left at 20000 gives false, while 25000 gives true unless the price is
     * locked.
     */
    private boolean isPriceChanged(double newPrice) {
        return (newPrice != detail.getPriceOrg()) && !priceLocked;
    }

    /**
     * Quantity is overwritten to 0 for nonQuantity or 1 otherwise. With reset, the secondary
     * quantity becomes 1, which also keeps the unit-2 row visible, since onCreateView hides it
     * only at 0.
     */
    public static InputUnitDialog newInstance(SaleOrder sale, DmSaleDetail detail, boolean priceLocked, boolean reset, boolean nonQuantity, SaveListener listener) {
        InputUnitDialog dialog = new InputUnitDialog();
        dialog.detail = detail;
        dialog.priceLocked = priceLocked;
        dialog.sale = sale;
        if (nonQuantity) {
            detail.setQuantity(0d);
        } else {
            detail.setQuantity(1d);
        }
        if (reset) {
            dialog.detail.setQuantitySecondary(1d);
        }
        dialog.listener = listener;
        return dialog;
    }

    private void showUnitPicker() {
        // Opens an InputNoteDialog to edit the note; submitted text only goes into noteText and
        // reaches detail when saveChanges runs.
        InputNoteDialog dialog = new InputNoteDialog(activity) {
            @Override
            public void onIconClick() {
                dismiss();
            }

            @Override
            public void onSubmit(String content) {
                noteText.setText(content);
                dismiss();
            }
        };
        dialog.show();
    }

    private void saveChanges() {
        double enteredPrice = MoneyFormat.parseCurrency(priceInput.getText().toString());
        // The price is only taken when the direct-price row is shown and the price is not locked.
        // Both price and priceOrg are set, so later comparisons use the new value as the baseline.
        if (isPriceChanged(enteredPrice)&&amountDirectLayout.getVisibility()==View.VISIBLE) {
            detail.setPrice(enteredPrice);
            detail.setPriceOrg(enteredPrice);
        }
        // Runs after any price update and before applyDiscount, so the discount is applied on top
        // of amounts computed from the final price.
        detail.updateItemAmounts();
        applyDiscount();
        detail.setNote(noteText.getText().toString().trim());
        // The listener receives the same detail object that this dialog edited, not a copy made
        // here.
        if (listener != null)
            listener.onSave(detail);
        // dismiss() leads to onDismiss, which unregisters the single-edit receiver.
        dismiss();
    }

    /**
     * Sent before registerReceiver in onViewCreated, so this dialog's own SingleEditReceiver is
     * not yet registered when the intent goes out. Receivers of earlier instances get it and call
     * dismiss().
     */
    private void broadcastSingleEdit() {
        Intent singleEdit = new Intent();
        singleEdit.setAction("DIALOG_SINGLE_EDIT");
        App.getInstance().dispatchLocalIntent(singleEdit);
    }

    /**
     * Runs from onViewCreated, after onCreateView has already attached the watchers, so writing
     * priceInput here passes through MoneyTextWatcher. The discount name and value are filled only
     * when the line's computed discount is positive; otherwise those views keep their layout text.
     */
    private void populateViews() {
        noteText.setText(detail.getNote());
        if (detail.computeDiscount() > 0) {
            discountNameText.setText(detail.getDiscountName());
            discountValueText.setText(MoneyFormat.formatCurrency(detail.computeDiscount()));
        }
        setupInputField(quantityInput);
        setupInputField(quantityUnit2Input);
        setupInputField(discountInput);
        setupInputField(priceInput);
        // Keys are routed by repeatKeyStep; quantityInput was focused just before this call, so
        // the keypad starts on the quantity.
        keyboard.setOnKeyListener(this::repeatKeyStep);
        priceInput.setText(MoneyFormat.formatPrecise(detail.getPriceOrg()));
        // With the setting off, the price row is hidden and saveChanges ignores whatever
        // priceInput holds.
        if(App.getInstance().getDataStore().getSettings().isDirectPriceEnabled()) {
            amountDirectLayout.setVisibility(View.VISIBLE);
        }else{
            amountDirectLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A value of zero or less returns early and leaves any existing discount on the line
     * untouched. When the switch is checked, the value is an amount per item. Otherwise it is a
     * percent divided by 100, e.g. 15 becomes 0.15, and that fraction goes to both setDiscount and
     * applyDiscountValue. Both branches clear the previous discount first, so it is replaced by a
     * direct one.
     */
    private void applyDiscount() {
        double discountAmount = MoneyFormat.parseCurrency(discountInput.getText().toString());
        if (discountAmount <= 0) {
            return;
        }
        if (discountSwitch.isChecked()) {
            detail.clearDiscount();
            detail.setDiscountName(activity.getString(R.string.discount_driect));
            detail.setDiscountType(Promotion.DISCOUNT_TYPE_DIRECT);
            detail.setDiscountValuesAmount(discountAmount);
        } else {
            detail.clearDiscount();
            detail.setDiscountName(activity.getString(R.string.discount_driect));
            detail.setDiscountType(Promotion.DISCOUNT_TYPE_DIRECT);
            discountAmount /= 100;
            detail.setDiscount(discountAmount);
        }
        detail.applyDiscountValue(discountAmount);
    }

    /**
     * OK runs saveChanges. Cancel calls dismiss() without saving anything.
     */
    private void showConfirmDialog(String type) {
        // "DIRECT_AMOUNT" and "DIRECT_DISCOUNT" get their own messages; any other type, such as
        // "DIRECT_DISCOUNT_AMOUNT", gets the combined message with both #values and #amount
        // filled.
        BaseAlertDialog confirmDialog = new BaseAlertDialog(activity) {
            @Override
            public String getHeaderText() {
                return InputUnitDialog.this.activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                if ("DIRECT_AMOUNT".equals(type)) {
                    return InputUnitDialog.this.activity.getString(R.string.mess_amount_driect).replace("#values", priceInput.getText().toString());
                }
                if ("DIRECT_DISCOUNT".equals(type)) {
                    return InputUnitDialog.this.activity.getString(R.string.mess_discount_driect).replace("#values", formatDiscountText());
                }
                return InputUnitDialog.this.activity.getString(R.string.mess_discount_amount_driect).replace("#values", formatDiscountText()).replace("#amount", priceInput.getText().toString());
            }

            @Override
            public void onCancel() {
                // Cancel closes this confirmation and the edit dialog together; quantity edits
                // already written to detail remain.
                dismiss();
                InputUnitDialog.this.dismiss();
            }

            @Override
            public void onOk() {
                // saveChanges also dismisses the edit dialog, after which the confirmation closes
                // itself.
                InputUnitDialog.this.saveChanges();
                dismiss();
            }
        };
        confirmDialog.setOkText(R.string.btn_xacnhan);
        confirmDialog.show();
    }

    /**
     * Any exception from unregistering is discarded, so onDismiss always completes.
     */
    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(singleEditReceiver);
            DebugLog.logDebug(logTag, "unRegistMainBroadCast");
        } catch (Exception e) {
        }
    }

    /**
     * Called from the discount watcher on every change. In percent mode a value above 100 is
     * replaced, e.g. 150 becomes "100". In amount mode the text is rewritten in the formatted form
     * of its parsed value each time.
     */
    private void clampDiscountInput() {
        double discountValue;
        if (!discountSwitch.isChecked()) {
            discountValue = MoneyFormat.parseCurrency(discountInput.getText().toString());
            if (discountValue > 100) {
                discountInput.setText("100");
            }
        } else {
            discountValue = MoneyFormat.parseCurrency(discountInput.getText().toString());
            discountInput.setText(MoneyFormat.formatPreciseNumber(discountValue));
        }
    }

    /**
     * Returns true when this method handled the tap: either a permission toast was shown and
     * nothing is saved, or a confirmation was opened whose OK saves. It returns false only when
     * the price is unchanged and the discount is not positive, telling onAddItemClick to save
     * directly. A price change combined with a discount needs both permissions.
     */
    private boolean checkPermissionsAndConfirm() {
        double enteredPrice = MoneyFormat.parseCurrency(priceInput.getText().toString());
        double discountAmount = MoneyFormat.parseCurrency(discountInput.getText().toString());
        Session session = App.getInstance().getConfigManager();
        if (isPriceChanged(enteredPrice) && discountAmount > 0) {
            if (!session.isPermitted("SALE_PROMO.CHANGE_PRICE") || !session.isPermitted("SALE_PROMO.ITEM_DISCOUNT")) {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
                return true;
            }
            showConfirmDialog("DIRECT_DISCOUNT_AMOUNT");
        } else if (isPriceChanged(enteredPrice)) {
            if (!session.isPermitted("SALE_PROMO.CHANGE_PRICE")) {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
                return true;
            }
            showConfirmDialog("DIRECT_AMOUNT");
        } else if (discountAmount > 0) {
            if (!session.isPermitted("SALE_PROMO.ITEM_DISCOUNT")) {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
                return true;
            }
            showConfirmDialog("DIRECT_DISCOUNT");
        } else {
            return false;
        }
        return true;
    }

    private void refreshQuantityText() {
        quantityInput.setText(MoneyFormat.formatPreciseNumber(detail.getQuantity()));
    }

    private void refreshQuantityUnit2Text() {
        quantityUnit2Input.setText(MoneyFormat.formatPreciseNumber(detail.getQuantitySecondary()));
    }

    /**
     * Switching mode resets the value to 0, so a percent is never read as an amount or the other
     * way round. The title shows amount_item in amount mode and percent otherwise.
     */
    private void resetDiscountInput() {
        if (discountSwitch.isChecked()) {
            amountTitleText.setText(R.string.amount_item);
            discountInput.setText("0");
        } else {
            discountInput.setText("0");
            amountTitleText.setText(R.string.percent);
        }
    }

    private void refreshHeaderText() {
        headerText.setText(detail.getItemName());
    }

    /**
     * Builds the discount text for the confirmation message: in amount mode the currency value
     * followed by the per_item text, and in percent mode the plain value followed by "%".
     */
    private String formatDiscountText() {
        boolean isAmountDiscount = discountSwitch.isChecked();
        double enteredValue = MoneyFormat.parseCurrency(discountInput.getText().toString());
        if (isAmountDiscount) {
            return MoneyFormat.formatCurrency(enteredValue) + " " + activity.getString(R.string.per_item);
        }
        return MoneyFormat.formatPlain(enteredValue) + "%";
    }

    /**
     * Called from onCreateView after the unit-2 row's visibility is decided, so the unit-2 buttons
     * and watcher are wired only when the secondary quantity was non-zero at creation. The
     * discount row is always shown.
     */
    private void bindListeners() {
        discountDirectLayout.setVisibility(View.VISIBLE);
        String unitLabel1 = "/" + detail.getUnitId();
        unit1Text.setText(unitLabel1);
        String unitLabel2 = "/" + detail.getUnitIdSecondary();
        unit2Text.setText(unitLabel2);
        refreshQuantityText();
        refreshQuantityUnit2Text();
        // The keypad mode follows the device configuration.
        DeviceConfig config = App.getInstance().getDevice().getDeviceConfig();
        if (config.isKeyboardModeEnabled()) {
            keyboard.setKeyboardMode(true);
        } else {
            keyboard.setKeyboardMode(false);
        }
        // In vertical layout the note and discount areas are stacked, and the discount area is
        // widened to full width.
        if (config.isVerticalLayout()) {
            noteLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) discountDirectLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            discountDirectLayout.requestLayout();
        }
        closeButton.setOnClickListener(this::onCloseClick);
        moreButton.setOnClickListener(this::onAddItemClick);
        addButton.setOnClickListener(this::onQuantityIncrease);
        subButton.setOnClickListener(this::onQuantityDecrease);
        discountInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself around the clamp so the setText inside
                // clampDiscountInput does not re-enter this watcher.
                discountInput.removeTextChangedListener(this);
                clampDiscountInput();
                discountInput.addTextChangedListener(this);
            }
        });
        discountSwitch.setOnCheckedChangeListener(this::onDiscountSwitchChanged);
        quantityInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typed quantity is clamped to 0..9999 before storing, e.g. 12000 stores 9999
                // while the field still shows 12000, because the text is not rewritten.
                double newQuantity = MoneyFormat.parsePrecise(s.toString());
                if (newQuantity < 0) {
                    newQuantity = 0;
                } else if (newQuantity > 9999) {
                    newQuantity = 9999;
                }
                detail.setQuantity(newQuantity);
                // Nothing runs between removing and re-adding, so this pair does not change the
                // text.
                quantityInput.removeTextChangedListener(this);
                quantityInput.addTextChangedListener(this);
            }
        });
        if (unit2Layout.getVisibility() == View.VISIBLE) {
            addUnit2Button.setOnClickListener(this::onUnit2Increase);
            subUnit2Button.setOnClickListener(this::onUnit2Decrease);
            quantityUnit2Input.addTextChangedListener(new android.text.TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same clamp to 0..9999 as the primary quantity, applied to the secondary
                    // quantity.
                    double newValue = MoneyFormat.parsePrecise(s.toString());
                    if (newValue < 0) {
                        newValue = 0;
                    } else if (newValue > 9999) {
                        newValue = 9999;
                    }
                    detail.setQuantitySecondary(newValue);
                    quantityUnit2Input.removeTextChangedListener(this);
                    quantityUnit2Input.addTextChangedListener(this);
                }
            });
        }
        // Tapping the note opens the note editor.
        noteText.setOnClickListener(this::onUnitClick);
    }

    /**
     * Called only after broadcastSingleEdit, so this receiver reacts to later instances and not to
     * its own broadcast.
     */
    private void registerReceiver() {
        singleEditReceiver = new SingleEditReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIALOG_SINGLE_EDIT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(singleEditReceiver, intentFilter);
    }

    private void onCloseClick(View button) {
        dismiss();
    }

    private void onAddItemClick(View button) {
        // Zero or less blocks saving with a toast; nonQuantity instances start at 0, so the user
        // must raise the quantity first.
        if (detail.getQuantity() <= 0) {
            ToastUtils.showToast(R.string.quantity_change);
            return;
        }
        if (!checkPermissionsAndConfirm()) {
            saveChanges();
        }
    }

    /**
     * There is no cap here, but refreshQuantityText's setText passes through the quantity watcher,
     * which stores at most 9999.
     */
    private void onQuantityIncrease(View button) {
        double currentQty = detail.getQuantity();
        currentQty++;
        detail.setQuantity(currentQty);
        refreshQuantityText();
    }

    /**
     * Floors at 0, e.g. 0.5 minus 1 gives -0.5, which is stored as 0.
     */
    private void onQuantityDecrease(View button) {
        double currentQty = detail.getQuantity();
        currentQty--;
        if (currentQty < 0) {
            currentQty = 0;
        }
        detail.setQuantity(currentQty);
        refreshQuantityText();
    }

    private void onDiscountSwitchChanged(CompoundButton button, boolean checked) {
        resetDiscountInput();
    }

    private void onUnit2Increase(View button) {
        double secondaryQty = detail.getQuantitySecondary();
        secondaryQty++;
        detail.setQuantitySecondary(secondaryQty);
        refreshQuantityUnit2Text();
    }

    private void onUnit2Decrease(View button) {
        double secondaryQty = detail.getQuantitySecondary();
        secondaryQty--;
        if (secondaryQty < 0) {
            secondaryQty = 0;
        }
        detail.setQuantitySecondary(secondaryQty);
        refreshQuantityUnit2Text();
    }

    private void onUnitClick(View view) {
        showUnitPicker();
    }

    /**
     * Registered for "DIALOG_SINGLE_EDIT"; receiving one from a newer instance closes this one.
     */
    private class SingleEditReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception from dismiss() is discarded, so a broadcast arriving at an instance in a
            // bad state cannot crash the app.
            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutResId(), null);
        keyboard = new NumberKeyboard(view.findViewById(R.id.number_keyboard));
        closeButton = view.findViewById(R.id.btn_icon1);
        moreButton = view.findViewById(R.id.add_item);
        quantityInput = view.findViewById(R.id.quantity);
        addButton = view.findViewById(R.id.add);
        subButton = view.findViewById(R.id.sub);
        headerText = view.findViewById(R.id.header_text);
        noteText = view.findViewById(R.id.note);
        discountNameText = view.findViewById(R.id.name_discount);
        discountValueText = view.findViewById(R.id.value);
        discountInput = view.findViewById(R.id.amount_values_discount);
        amountTitleText = view.findViewById(R.id.title_amount);
        rootView = view.findViewById(R.id.parent);
        discountSwitch = view.findViewById(R.id.switch_discount_values);
        discountDirectLayout = view.findViewById(R.id.layout_discount_direct);
        noteLayout = view.findViewById(R.id.ln_note_dis);
        amountDirectLayout = view.findViewById(R.id.layout_amount_direct);
        priceInput = view.findViewById(R.id.price);
        // Attached before populateViews writes the price, so the initial text is formatted by this
        // watcher.
        priceInput.addTextChangedListener(new MoneyTextWatcher(priceInput));
        unit1Text = view.findViewById(R.id.unit_1);
        unit2Text = view.findViewById(R.id.unit_2);
        quantityUnit2Input = view.findViewById(R.id.quantity_2);
        addUnit2Button = view.findViewById(R.id.add_2);
        subUnit2Button = view.findViewById(R.id.sub_2);
        unit2Layout = view.findViewById(R.id.layout_unit2);
        // A zero secondary quantity hides the unit-2 row and its label; bindListeners then skips
        // wiring the unit-2 controls.
        if (detail.getQuantitySecondary() == 0) {
            unit2Layout.setVisibility(View.GONE);
            unit2Text.setVisibility(View.GONE);
        }
        attachTouchListeners(rootView);
        bindListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarning(logTag, "Resume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus is set before populateViews installs the key listener, so keypad input goes to the
        // quantity by default.
        quantityInput.requestFocus();
        populateViews();
        broadcastSingleEdit();
        registerReceiver();
        refreshHeaderText();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window feature is requested here, before the fragment's view is set as content, as
        // Android requires for window features.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow()
                .getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        // Outside taps do not close the dialog; only the close button, a save or a cancelled
        // confirmation leads to dismiss().
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Subclasses may supply another layout, but onCreateView looks up the same view ids in it.
     */
    protected int layoutResId() {
        return R.layout.dialog_input_unit_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismiss path, whether close, save, cancel or a single-edit broadcast, reaches this
        // override and unregisters the receiver.
        super.onDismiss(dialog);
        unregisterReceiver();
    }

    /**
     * Called at most once per save, with the edited detail, just before the dialog dismisses
     * itself.
     */
    public interface SaveListener {
        void onSave(DmSaleDetail detail);
    }
}
