/*
 * Lets a cashier edit one line of an open sale in a popup: the primary and secondary quantity, the
 * note, the unit price, and a direct discount entered either as an amount per item or as a
 * percentage. The quantity fields write into the DmSaleDetail given to newInstance as the user
 * types, and onDismiss always resets both quantities to the values held in originalPrice and
 * originalQuantity. The moreButton click runs removeItem, then checkPermissions, which may route
 * through a confirm dialog and an optional reason dialog, and finally saveChanges. saveChanges
 * moves the stored originals to the new values before dismissing, so the edits survive that reset.
 * A local DIALOG_SINGLE_EDIT broadcast closes the other edit dialogs when one opens, and the
 * topping and buffet up-size pickers feed their choices back into the same detail.
 */
package com.norrevik.fabipda.fragment.order;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.customview.MoneyTextWatcher;
import com.norrevik.fabipda.customview.NumberKeyboard;
import com.norrevik.fabipda.database.ItemDatabase;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.DeleteItemDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.model.customization.CustomizationOptions;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.promotion.Promotion;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ItemRemovalUtils;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;

import app.device.DeviceConfig;
import app.session.Session;

/**
 * Must be built through newInstance, which supplies the detail, the sale manager and the tracker.
 * onCreate then loads the item database, store settings and device config, and onCreateView,
 * setupListeners and bindData read them later, so all of these must be in place before the view is
 * created.
 */
public class SaleDetailEditDialog extends BaseDialog {

    /**
     * Used both as the log tag and as the fragment tag for the picker dialogs shown from here.
     */
    protected final String TAG6 = getClass().getSimpleName();
    private EditText quantityInput;
    private View addButton;
    private View subButton;
    private SwitchButton discountSwitch;
    private DmSaleDetail saleDetail;
    private EditText noteInput;
    private EditText discountAmountInput;
    private TextView discountNameText;
    private TextView discountValueText;
    private OnDetailChangedListener detailChangedListener;
    private RelativeLayout discountLayout;
    private LinearLayout noteLayout;
    private TextView amountTitleText;
    private EditText priceInput;
    private View amountDirectLayout;
    /**
     * Holds the line's primary quantity as it was when the dialog opened, not a price. onDismiss
     * writes it back into the detail, and saveChanges first sets it to the saved quantity so that
     * this restore keeps the edit.
     */
    private double originalPrice = 0;
    /**
     * Registered in onViewCreated and removed in onDismiss; any DIALOG_SINGLE_EDIT broadcast it
     * receives dismisses this dialog.
     */
    private SingleEditReceiver singleEditReceiver;
    private TextView unit1Text;
    private TextView unit2Text;
    private View discountOuterLayout;
    private EditText quantityInput2;
    private View addButton2;
    private View subButton2;
    private View unit2Layout;
    private TextView editToppingText;
    private ItemDatabase itemRepository;
    private SaleBussiness saleManager;
    /**
     * Used to block removals through ItemRemovalUtils, to detect a reduced quantity and to store
     * the reason typed in the delete-note dialog.
     */
    private SaleDetailTracker businessChecker;
    private DeviceConfig permissionConfig;
    private StoreSettings storeConfig;
    /**
     * Secondary-unit quantity at open time, restored by onDismiss in the same way as
     * originalPrice.
     */
    private double originalQuantity = 0;
    private TextView discountMessageText;
    private TextView vatText;
    private TextView upSizeText;
    private MenuItem2 currentItem;
    /**
     * Read from the item's extra data in bindData; while true the price row is shown, but
     * isPriceChanged never reports a change.
     */
    private boolean priceLocked = false;

    public SaleDetailEditDialog() {
    }

    /**
     * Builds the value quoted in the confirm messages. In amount mode it is the parsed field
     * formatted as currency plus the per-item label; otherwise it is the plain number followed by
     * a percent sign, so 15 in percent mode reads as 15%.
     */
    private String getDiscountText() {
        return discountSwitch.isChecked() ? MoneyFormat.formatCurrency(MoneyFormat.parseCurrency(discountAmountInput.getText().toString())) + " " + activity.getString(R.string.per_item) : MoneyFormat.formatPlain(MoneyFormat.parseCurrency(discountAmountInput.getText().toString())) + "%";
    }

    /**
     * Devices with the phone UI flag get the compact layout, and both layouts are expected to
     * supply every view id looked up in onCreateView.
     */
    protected int getLayoutId() {
        return App.getInstance().getDevice().getDeviceConfig().isEnableUiPhone() ? R.layout.popup_edit_saledetail_posmini : R.layout.popup_edit_saledetail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), null);
        // Wraps the on-screen number pad; bindData later gives it the key listener that routes
        // keys to the focused field.
        keyboard = new NumberKeyboard(view.findViewById(R.id.number_keyboard));
        closeButton = view.findViewById(R.id.btn_icon1);
        moreButton = view.findViewById(R.id.add_item);
        quantityInput = view.findViewById(R.id.quantity);
        addButton = view.findViewById(R.id.add);
        subButton = view.findViewById(R.id.sub);
        headerText = view.findViewById(R.id.header_text);
        noteInput = view.findViewById(R.id.note);
        discountNameText = view.findViewById(R.id.name_discount);
        discountValueText = view.findViewById(R.id.value);
        discountAmountInput = view.findViewById(R.id.amount_values_discount);
        amountTitleText = view.findViewById(R.id.title_amount);
        rootView = view.findViewById(R.id.parent);
        discountSwitch = view.findViewById(R.id.switch_discount_values);
        discountLayout = view.findViewById(R.id.layout_discount_direct);
        noteLayout = view.findViewById(R.id.ln_note_dis);
        amountDirectLayout = view.findViewById(R.id.layout_amount_direct);
        priceInput = view.findViewById(R.id.price);
        // Formats the price as money while typing; the value is read back with parseCurrency in
        // saveChanges and checkPermissions.
        priceInput.addTextChangedListener(new MoneyTextWatcher(priceInput));
        unit1Text = (TextView) view.findViewById(R.id.unit_1);
        unit2Text = (TextView) view.findViewById(R.id.unit_2);
        discountOuterLayout = view.findViewById(R.id.layout_disscount);
        quantityInput2 = view.findViewById(R.id.quantity_2);
        addButton2 = view.findViewById(R.id.add_2);
        subButton2 = view.findViewById(R.id.sub_2);
        unit2Layout = view.findViewById(R.id.layout_unit2);
        editToppingText = view.findViewById(R.id.edit_topping);
        discountMessageText = view.findViewById(R.id.mess_disscount_topping);
        vatText = view.findViewById(R.id.vat_in_item);
        upSizeText = view.findViewById(R.id.up_size_buffe);
        attachTouchListeners(rootView);
        // Listeners are wired here, before onViewCreated fills the fields, so the quantity
        // watchers are already active when refreshQuantity sets the text.
        setupListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarning(TAG6, "Resume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Filling the fields after the listeners exist means that setting the quantity text runs
        // the watchers, which parse it back into the detail.
        quantityInput.requestFocus();
        refreshQuantity();
        refreshQuantity2();
        bindData();
        // closes any other open edit dialog before this one starts listening
        sendSingleEditBroadcast();
        registerReceiver();

    }

    /**
     * Optional; saveChanges calls it only when it has been set, passing the line and a quantity
     * difference.
     */
    public void setOnDetailChangedListener(OnDetailChangedListener listener) {
        this.detailChangedListener = listener;
    }

    private void setupListeners() {
        // The direct-discount block is always visible; only its width and the note row's
        // orientation depend on the phone UI flag.
        discountLayout.setVisibility(View.VISIBLE);

        // The decimal key follows the device config, so fractional quantities and amounts can be
        // typed only where the config allows them.
        if (permissionConfig.isEnableKeyboardDecimal()) {
            keyboard.setDecimalEnabled(true);
        } else {
            keyboard.setDecimalEnabled(false);
        }

        if (permissionConfig.isEnableUiPhone()) {
            noteLayout.setOrientation(LinearLayout.VERTICAL);
            // The discount block can be stretched to full width because the note row is now
            // vertical; requestLayout applies the changed params.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) discountLayout.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            discountLayout.requestLayout();
        }
        closeButton.setOnClickListener(this::onIconClick);
        moreButton.setOnClickListener(this::onAddItemClick);
        addButton.setOnClickListener(this::onQuantityPlus);
        subButton.setOnClickListener(this::onQuantityMinus);


        discountAmountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is detached while formatDiscountInput rewrites the text; otherwise
                // that setText would fire afterTextChanged again and loop.
                discountAmountInput.removeTextChangedListener(this);
                formatDiscountInput();
                discountAmountInput.addTextChangedListener(this);

            }
        });

        // Switching modes clears the amount to 0, so a percentage is never read as a money amount
        // or the reverse.
        discountSwitch.setOnCheckedChangeListener(this::onDiscountSwitchChanged);

        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clamps the typed quantity to 0..9999 before storing it in the detail, so 12000
                // is stored as 9999; the field text itself is left as typed.
                double value = MoneyFormat.parsePrecise(s.toString());
                if (value < 0) {
                    value = 0;
                } else if (value > 9999) {
                    value = 9999;
                }
                saleDetail.setQuantity(value);
                quantityInput.removeTextChangedListener(this);
                quantityInput.addTextChangedListener(this);
            }
        });

        refreshQuantity();
        addButton2.setOnClickListener(this::onQuantity2Plus);
        subButton2.setOnClickListener(this::onQuantity2Minus);

        quantityInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Applies the same 0..9999 clamp to the secondary quantity; unlike the main
                // quantity, this field has no printed-line lock.
                double value2 = MoneyFormat.parsePrecise(s.toString());
                if (value2 < 0) {
                    value2 = 0;
                } else if (value2 > 9999) {
                    value2 = 9999;
                }
                saleDetail.setQuantitySecondary(value2);
                quantityInput2.removeTextChangedListener(this);
                quantityInput2.addTextChangedListener(this);
            }
        });

        editToppingText.setOnClickListener(this::onEditToppingClick);
        // The pop-up quantity editor is attached only to lines that have never been printed.
        if (saleDetail.getPrintedCount() == 0) {
            quantityInput.setOnClickListener(this::onQuantityDialogClick);
        }
        upSizeText.setOnClickListener(this::onToppingClick);

        // A line printed exactly once gets its quantity and note fields disabled and a toast; the
        // plus and minus buttons check the same count.
        if (saleDetail.getPrintedCount() == 1) {
            noteInput.setAlpha(0.5f);
            quantityInput.setEnabled(false);
            noteInput.setEnabled(false);
            ToastUtils.showResourceToast(App.getInstance(), R.string.printered_lable);
        }
    }

    /**
     * Listens on the local broadcast manager for DIALOG_SINGLE_EDIT; unregisterReceiver, called
     * from onDismiss, removes it again.
     */
    private void registerReceiver() {
        singleEditReceiver = new SingleEditReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIALOG_SINGLE_EDIT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(singleEditReceiver, intentFilter);
    }

    /**
     * Adds the entered amount to the current quantity or subtracts it, then writes the result into
     * the field and lets the quantity watcher store it. A subtraction below zero stops at 0, so 3
     * minus 5 gives 0, and an addition past 9999 is stored as 9999 by the watcher.
     */
    private void showQuantityDialog() {
        new QuantityDialog(activity, saleDetail.getQuantity()) {
            @Override
            public void onConfirm(double qty, boolean isAdd) {
                double currentQty = saleDetail.getQuantity();
                if (isAdd) {
                    currentQty += qty;
                    quantityInput.setText(currentQty + "");
                } else {
                    currentQty -= qty;
                    if (currentQty < 0) {
                        currentQty = 0;
                    }
                    quantityInput.setText(currentQty + "");
                }
            }

            @Override
            public String getHeaderText() {
                return null;
            }

        }.show();
    }

    private void onQuantityDialogClick(View v) {
        showQuantityDialog();
    }

    private void onToppingClick(View v) {
        showItemDialog(currentItem);
    }

    private void onIconClick(View v) {
        dismiss();
    }

    /**
     * Starts the save path: removeItem runs the removal check, then the permission check, and then
     * saveChanges.
     */
    private void onAddItemClick(View v) {
        removeItem();
    }

    /**
     * Changes go straight into the detail and are then copied to the field; onDismiss reverts them
     * unless saveChanges ran first.
     */
    private void onQuantityPlus(View v) {
        if (saleDetail.getPrintedCount() == 1) {
            return;
        }
        double qty = saleDetail.getQuantity();
        qty++;
        saleDetail.setQuantity(qty);
        refreshQuantity();
    }

    private void onQuantityMinus(View v) {
        if (saleDetail.getPrintedCount() == 1) {
            return;
        }
        double qty = saleDetail.getQuantity();
        // Decrement stops at 0; a zero quantity makes saveChanges remove the line.
        qty--;
        if (qty < 0) {
            qty = 0;
        }
        saleDetail.setQuantity(qty);
        refreshQuantity();
    }

    private void onDiscountSwitchChanged(CompoundButton button, boolean isChecked) {
        resetDiscountInput();
    }

    /**
     * The secondary quantity steps by one with no printed-line lock, and it reverts on dismiss
     * like the primary one.
     */
    private void onQuantity2Plus(View v) {
        double qty = saleDetail.getQuantitySecondary();
        qty++;
        saleDetail.setQuantitySecondary(qty);
        refreshQuantity2();
    }

    private void onQuantity2Minus(View v) {
        double qty = saleDetail.getQuantitySecondary();
        qty--;
        if (qty < 0) {
            qty = 0;
        }
        saleDetail.setQuantitySecondary(qty);
        refreshQuantity2();
    }

    /**
     * Topping editing is offered only for unprinted lines.
     */
    private void onEditToppingClick(View v) {
        if (saleDetail.getPrintedCount() == 0) {
            onEditToppingAction();
        }
    }

    /**
     * The focused discount or secondary quantity field receives the key; otherwise the quantity
     * field does. Quantity keys are dropped once the line has been printed.
     */
    private void onKeyboardKey(int keyCode) {
        if (discountAmountInput.isFocused()) {
            keyboard.appendKey(discountAmountInput, keyCode);

        } else if (quantityInput2.isFocused()) {
            keyboard.appendKey(quantityInput2, keyCode);
        } else if (saleDetail.getPrintedCount() == 0) {
            keyboard.appendKey(quantityInput, keyCode);
        }
    }

    /**
     * Replaces this line's toppings with the picker's selection, clearing the list first so
     * nothing is duplicated, then recomputes item amounts and hands the line to the sale manager.
     * onDismiss resets only quantities, so these topping changes stay even if the dialog is later
     * closed without saving.
     */
    private void onDetailPicked(DmSaleDetail selectedDetail) {
        saleDetail.ensureToppings().clear();
        saleDetail.ensureToppings().addAll(selectedDetail.ensureToppings());
        saleDetail.updateItemAmounts();
        saleManager.updateDetail(saleDetail);
    }

    /**
     * Same handling for the ToppingFragment picker, which is used when order configuration is off.
     */
    private void onDetailChosen(DmSaleDetail selectedDetail) {
        saleDetail.ensureToppings().clear();
        saleDetail.ensureToppings().addAll(selectedDetail.ensureToppings());
        saleDetail.updateItemAmounts();
        saleManager.updateDetail(saleDetail);
    }

    /**
     * The buffet up-size picker's choice replaces the whole line; replaceItem ignores a null item.
     */
    private void onItemPicked(MenuItem2 selectedItem) {
        replaceItem(selectedItem);
    }

    /**
     * Receives the edited line and a quantity difference after a save.
     */
    public interface OnDetailChangedListener {
        void onDetailChanged(DmSaleDetail detail, double quantityDelta);
    }

    // The order screen's name for OnDetailChangedListener.
    public interface DetailChangedListener extends OnDetailChangedListener {
        /**
         * Implementers supply only onDetailsChanged; the default onDetailChanged forwards to it
         * with the same arguments.
         */
        void onDetailsChanged(DmSaleDetail detail, double quantityDelta);

        default void onDetailChanged(DmSaleDetail detail, double quantityDelta) {
            onDetailsChanged(detail, quantityDelta);
        }
    }

    /**
     * Dismisses this dialog on any matching broadcast; exceptions thrown by dismiss are swallowed.
     */
    private class SingleEditReceiver extends BroadcastReceiver {

        SingleEditReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when the typed price differs from the stored original price and the item is not
     * price-locked. The comparison is exact on doubles, so an unchanged price typed back in counts
     * as no change.
     */
    private boolean isPriceChanged(double enteredPrice) {
        DebugLog.logWarning(TAG6, "Get PriceORG: " + saleDetail.getPriceOrg() + " - " + enteredPrice);
        return enteredPrice != saleDetail.getPriceOrg() && priceLocked == false;
    }

    /**
     * A positive discount counts as a change unless the store runs price edit mode 23; a zero or
     * negative value means no discount.
     */
    private boolean canChangeDiscount(double discountValue) {
        StoreSettings store = App.getInstance().getDataStore().getStoreSettings();
        return discountValue > 0 && !store.isEditItemPriceMode23();
    }

    /**
     * Keeps references to the given detail and managers, and the detail's quantities at this
     * moment become the values that onDismiss restores.
     */
    public static SaleDetailEditDialog newInstance(DmSaleDetail detail, SaleBussiness manager, SaleDetailTracker checker) {
        SaleDetailEditDialog dialog = new SaleDetailEditDialog();
        dialog.saleDetail = detail;
        dialog.originalPrice = detail.getQuantity();
        dialog.originalQuantity = detail.getQuantitySecondary();
        dialog.saleManager = manager;
        dialog.businessChecker = checker;
        return dialog;
    }

    /**
     * When ItemRemovalUtils.canRemoveItem returns true, the save stops with a not-permitted toast.
     * Otherwise checkPermissions either takes over with a confirm dialog or toast, or returns
     * false. In that case the save runs at once, behind a reason dialog when the store wants
     * delete notes and the tracker sees a reduced quantity.
     */
    private void removeItem() {
        if (ItemRemovalUtils.canRemoveItem(saleManager, businessChecker, saleDetail)) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_per_remove_items);
            return;
        }

        if (!checkPermissions()) {
            if (storeConfig.isEnableNoteDeleteItem() && businessChecker.isQuantityReduced(saleDetail)) {
                showNoteDialog();
            } else {
                saveChanges();
            }
        }
    }

    /**
     * Applies every edit to the live detail and closes. The order matters: originalPrice and
     * originalQuantity are moved to the current quantities before dismiss, because onDismiss
     * writes them back; without that step the quantity edit would be undone.
     */
    private void saveChanges() {
        double price = MoneyFormat.parseCurrency(priceInput.getText().toString());
        double quantity = MoneyFormat.parsePrecise(quantityInput.getText().toString());

        // A new price is taken only while the price row is visible; both price and original price
        // receive it, so isPriceChanged sees no difference afterwards.
        if (price != saleDetail.getPriceOrg() && amountDirectLayout.getVisibility() == View.VISIBLE) {
            saleDetail.setPrice(price);
            saleDetail.setPriceOrg(price);
        }
        // prepareSale runs only when the primary quantity differs from its value at open time.
        if (originalPrice != saleDetail.getQuantity()) {
            saleManager.prepareSale();
        }
        originalPrice = saleDetail.getQuantity();
        originalQuantity = saleDetail.getQuantitySecondary();
        saleDetail.updateItemAmounts();
        String note = noteInput.getText().toString().trim();
        saleDetail.setNote(note);
        // The discount is applied after the amounts are updated; after that, a zero quantity
        // removes the line, and any other quantity recalculates its totals.
        applyDiscount();
        if (saleDetail.getQuantity() == 0) {
            saleManager.removeDetail(saleDetail);
        } else {
            saleDetail.recalculateTotals();
        }
        if (detailChangedListener != null) {
            detailChangedListener.onDetailChanged(saleDetail, quantity - originalPrice);
        }
        // Cart listeners and the action broadcast, sent with 2 and the line's transaction id, are
        // notified before the manager refreshes and the dialog closes.
        Utilities.broadcastCartUpdate();
        Utilities.broadcastActionData(2, saleDetail.getTranId());
        saleManager.refresh();
        dismiss();
    }

    /**
     * Static, so it can be called without a dialog instance; onViewCreated sends it before this
     * dialog registers its own receiver.
     */
    public static void sendSingleEditBroadcast() {
        Intent intent = new Intent();
        intent.setAction("DIALOG_SINGLE_EDIT");
        App.getInstance().dispatchLocalIntent(intent);
    }

    /**
     * Fills the views from the detail and its item. The topping link shows for items that have
     * customization options and are not package lines. Buffet items with up-size items show the
     * up-size link instead. When no item is found, package lines show the link only under order
     * configuration.
     */
    private void bindData() {
        currentItem = itemRepository.getItemById(saleDetail.getItemId());
        if (currentItem != null) {
            CustomizationOptions options = currentItem.getCustomizations();
            if (options != null && options.getOptions() != null && !saleDetail.hasPackageId()) {
                editToppingText.setVisibility(View.VISIBLE);
            } else {
                editToppingText.setVisibility(View.GONE);
            }
            // priceLocked is set only here, so isPriceChanged relies on bindData having run.
            priceLocked = currentItem.getExtraData().isPriceLocked();

            if (currentItem.isBuffetItem() && currentItem.getUpSizeItems() != null) {
                upSizeText.setVisibility(View.VISIBLE);
                editToppingText.setVisibility(View.GONE);
            } else {
                upSizeText.setVisibility(View.GONE);
            }
        } else if (saleDetail.hasPackageId() && permissionConfig.isConfigOrder()) {
            editToppingText.setVisibility(View.VISIBLE);
        } else {
            editToppingText.setVisibility(View.GONE);
        }

        editToppingText.setText(App.getInstance().getResourceText(R.string.edit_topping));
        noteInput.setText(saleDetail.getNote());
        // The current-discount panel appears only when computeDiscount is positive.
        if (saleDetail.computeDiscount() > 0) {
            discountOuterLayout.setVisibility(View.VISIBLE);
            discountNameText.setText(saleDetail.getDiscountName());
            discountValueText.setText(MoneyFormat.formatCurrency(saleDetail.computeDiscount()));
        } else {
            discountOuterLayout.setVisibility(View.GONE);
        }
        // The keyboard input setup is applied to each field, except that the quantity field is
        // skipped for printed lines.
        if (saleDetail.getPrintedCount() == 0) {
            setupInputField(quantityInput);
        }
        setupInputField(quantityInput2);
        setupInputField(discountAmountInput);
        setupInputField(priceInput);
        keyboard.setOnKeyPressListener(this::onKeyboardKey);

        priceInput.setText(MoneyFormat.formatPrecise(saleDetail.getPriceOrg()));
        // A zero-priced line with toppings shows a note naming the first topping and its price,
        // placed where #item appears in the resource text.
        if (saleDetail.getPriceOrg() == 0 && saleDetail.ensureToppings().size() > 0) {
            discountMessageText.setVisibility(View.VISIBLE);
            SaleItem firstItem = saleDetail.ensureToppings().get(0);
            String message = App.getInstance().getResourceText(R.string.discount_apply_to_item);
            message = message.replace("#item", firstItem.getItemName() + ": " + MoneyFormat.formatCurrency(firstItem.getPriceOrg()));
            discountMessageText.setText(message);
        } else {
            discountMessageText.setText("");
            discountMessageText.setVisibility(View.GONE);
        }

        StoreSettings store = App.getInstance().getDataStore().getStoreSettings();
        // The price row is shown in edit mode 13 or for price-locked items, and saveChanges
        // applies a new price only while it is visible.
        if (store.isEditItemPriceMode13() || priceLocked == true) {
            amountDirectLayout.setVisibility(View.VISIBLE);
        } else {
            amountDirectLayout.setVisibility(View.GONE);
        }

        // The second-unit row and the unit suffixes, each prefixed with a slash, show only when
        // the detail has a secondary unit id.
        if (!TextUtils.isEmpty(saleDetail.getUnitIdSecondary())) {
            unit2Layout.setVisibility(View.VISIBLE);
            unit1Text.setText("/" + saleDetail.getUnitId());
            unit2Text.setText("/" + saleDetail.getUnitIdSecondary());
        } else {
            unit2Layout.setVisibility(View.GONE);
            unit1Text.setText("");
            unit2Text.setText("");
        }

        // VAT rates are stored as fractions and shown multiplied by 100, so 0.25 shows as Vat:
        // 25.0. Types 2 and 4 show only the line rate, while type 3 appends each topping and each
        // of its sub-toppings with its rate and amount.
        if (store.isVatType2() || store.isVatType4()) {
            vatText.setVisibility(View.VISIBLE);
            vatText.setText("Vat: " + saleDetail.getVatTaxRate() * 100);
        } else if (store.isVatType3()) {
            vatText.setVisibility(View.VISIBLE);
            String value = "Vat: " + (saleDetail.getVatTaxRate() * 100) + "% - " + MoneyFormat.formatCurrency(saleDetail.getVatTaxAmount());
            ArrayList<SaleItem> subDetails = saleDetail.ensureToppings();
            for (SaleItem subDetail : subDetails) {
                value += ", " + subDetail.getItemName() + " (" + (subDetail.getVatTaxRate() * 100) + "% -  " + MoneyFormat.formatCurrency(subDetail.getVatTaxAmount()) + ")";
                for (SaleItem subToppingItem : subDetail.getSubToppings()) {
                    value += ", " + subToppingItem.getItemName() + " (" + (subToppingItem.getVatTaxRate() * 100) + "% -  " + MoneyFormat.formatCurrency(subToppingItem.getVatTaxAmount()) + ")";
                }
            }
            vatText.setText(value);
        }
    }

    /**
     * Does nothing for zero or negative input, so an existing discount stays. Otherwise the old
     * discount is cleared and a direct discount is set: in amount mode the value per item, in
     * percent mode the value divided by 100, so 15 becomes a rate of 0.15.
     */
    private void applyDiscount() {
        double discountAmount = MoneyFormat.parseCurrency(discountAmountInput.getText().toString());
        if (discountAmount <= 0) {
            return;
        }
        if (discountSwitch.isChecked()) {
            saleDetail.clearDiscount();
            saleDetail.setDiscountName(activity.getString(R.string.discount_driect));
            saleDetail.setPromotionId(Promotion.DISCOUNT_TYPE_DIRECT);
            saleDetail.setDiscountValuesAmount(discountAmount);
            saleDetail.applyDiscountValue(discountAmount);
        } else {
            saleDetail.clearDiscount();
            saleDetail.setDiscountName(activity.getString(R.string.discount_driect));
            saleDetail.setPromotionId(Promotion.DISCOUNT_TYPE_DIRECT);
            saleDetail.setDiscount(discountAmount / 100);
            saleDetail.applyDiscountRate(discountAmount / 100);
        }
    }

    /**
     * type picks the message: DIRECT_AMOUNT quotes the price, DIRECT_DISCOUNT quotes the discount,
     * and any other value quotes both. OK continues into the reason dialog or saveChanges, while
     * Cancel closes both dialogs, and through onDismiss that discards the quantity edits.
     */
    private void showDiscountConfirmDialog(final String type) {
        BaseAlertDialog dialog = new BaseAlertDialog(activity) {
            @Override
            public void onOk() {
                if (storeConfig.isEnableNoteDeleteItem() && businessChecker.isQuantityReduced(saleDetail)) {
                    showNoteDialog();
                } else {
                    saveChanges();
                }
                dismiss();
            }

            @Override
            public void onCancel() {
                dismiss();
                SaleDetailEditDialog.this.dismiss();
            }

            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                if ("DIRECT_AMOUNT".equals(type)) {
                    return activity.getString(R.string.mess_amount_driect)
                            .replace("#values", priceInput.getText().toString());
                } else if ("DIRECT_DISCOUNT".equals(type)) {
                    return activity.getString(R.string.mess_discount_driect)
                            .replace("#values", getDiscountText());
                } else {
                    return activity.getString(R.string.mess_discount_amount_driect)
                            .replace("#values", getDiscountText())
                            .replace("#amount", priceInput.getText().toString());
                }
            }
        };
        dialog.setOkText(R.string.btn_xacnhan);
        dialog.show();
    }


    /**
     * The reason typed here is stored against the detail id before saving; cancelling closes only
     * the reason dialog and saves nothing.
     */
    private void showNoteDialog() {
        new DeleteItemDialog(activity) {
            @Override
            public void onCancelClicked() {
                dismiss();
            }

            @Override
            public void onReasonConfirmed(String reason) {
                businessChecker.putNote(saleDetail.getIdSaleDetail(), reason);
                saveChanges();
                dismiss();
            }
        }.show();
    }

    /**
     * Order configuration picks ToppingSelectionFragment, otherwise ToppingFragment; both receive
     * the line and the sale's getSourceDeli value and call back with the chosen detail.
     */
    private void showSelectItemDialog() {
        DialogFragment dialog;
        if (permissionConfig.isConfigOrder()) {
            dialog = ToppingSelectionFragment.newInstance(
                    saleDetail,
                    saleManager.getSale().getSourceDeli(),
                    this::onDetailPicked
            );
        } else {
            dialog = ToppingFragment.newInstance(
                    saleDetail,
                    saleManager.getSale().getSourceDeli(),
                    this::onDetailChosen
            );
        }
        dialog.show(activity.getSupportFragmentManager(), TAG6);
    }

    /**
     * Opens the up-size picker for the bound item; its choice arrives in onItemPicked.
     */
    private void showItemDialog(MenuItem2 item) {
        UpSizeBuffetFragment dialog = UpSizeBuffetFragment.newInstance(
                item,
                saleManager.getSale(),
                this::onItemPicked
        );
        dialog.show(activity.getSupportFragmentManager(), TAG6);
    }


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The title feature is requested on the new dialog before any content is set, as Android
        // requires for requestFeature.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucent_dark)));
        // Touching outside dismisses the dialog, which runs onDismiss and reverts unsaved
        // quantities.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupListeners and bindData read these three values, so they are loaded here, before
        // onCreateView.
        super.onCreate(savedInstanceState);
        itemRepository = ItemDatabase.getInstance(activity);
        storeConfig = App.getInstance().getDataStore().getStoreSettings();
        permissionConfig = App.getInstance().getDevice().getDeviceConfig();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every close, saved or not. Quantities go back to the stored originals, which
        // saveChanges has already moved to the new values; then amounts are recomputed and the
        // receiver is removed.
        super.onDismiss(dialog);
        saleDetail.setQuantity(originalPrice);
        saleDetail.setQuantitySecondary(originalQuantity);
        saleDetail.updateItemAmounts();
        unregisterReceiver();
    }

    /**
     * Any exception from unregistering is swallowed.
     */
    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(singleEditReceiver);
            DebugLog.logDebug(TAG6, "unRegistMainBroadCast");
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new detail for the chosen item with this line's quantity, removes the old line and
     * passes the new one to addDiscount before refreshing the cart. onDismiss then resets the
     * quantities of the old, removed detail.
     */
    private void replaceItem(MenuItem2 newItem) {
        if (newItem == null) {
            return;
        }
        DmSaleDetail newDetail = saleManager.createZeroDetail(newItem);
        newDetail.setQuantity(saleDetail.getQuantity());
        saleManager.removeDetail(saleDetail);
        saleManager.addDiscount(newDetail);
        Utilities.broadcastCartUpdate();
        saleManager.refresh();
        dismiss();
    }


    /**
     * Percent mode caps the field at 100. Amount mode rewrites the text in formatted form but
     * leaves a trailing dot alone, so 12. stays as typed until the next digit and a decimal can
     * still be entered.
     */
    private void formatDiscountInput() {
        if (!discountSwitch.isChecked()) {
            double number = MoneyFormat.parseCurrency(discountAmountInput.getText().toString());
            if (number > 100) {
                discountAmountInput.setText("100");
            }
        } else {
            String raw = discountAmountInput.getText().toString();
            double number = MoneyFormat.parseCurrency(raw);
            if (raw.endsWith(".")) return;
            discountAmountInput.setText(MoneyFormat.formatPreciseNumber(number));
        }

    }

    /**
     * Returns true when it has taken over the save by showing a confirm dialog or a no-permission
     * toast; false means nothing needs approval and the caller saves directly. A price change
     * together with a discount needs both SALE_PROMO permissions, a price change alone needs
     * CHANGE_PRICE, and a discount alone needs ITEM_DISCOUNT.
     */
    private boolean checkPermissions() {
        boolean result = false;
        double enteredPrice = MoneyFormat.parseCurrency(priceInput.getText().toString());
        double discountValue = MoneyFormat.parseCurrency(discountAmountInput.getText().toString());
        Session session = App.getInstance().getConfigManager();
        if (isPriceChanged(enteredPrice) && canChangeDiscount(discountValue)) {
            if (session.isPermitted("SALE_PROMO.ITEM_DISCOUNT")
                    && session.isPermitted("SALE_PROMO.CHANGE_PRICE")) {
                showDiscountConfirmDialog("DIRECT_DISCOUNT_AMOUNT");
            } else {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
            }
            result = true;
        } else if (isPriceChanged(enteredPrice)) {
            if (session.isPermitted("SALE_PROMO.CHANGE_PRICE")) {
                showDiscountConfirmDialog("DIRECT_AMOUNT");
            } else {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
            }
            result = true;
        } else if (canChangeDiscount(discountValue)) {
            if (session.isPermitted("SALE_PROMO.ITEM_DISCOUNT")) {
                showDiscountConfirmDialog("DIRECT_DISCOUNT");
            } else {
                ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
            }
            result = true;
        }
        return result;
    }

    /**
     * Also refreshes the header, so the item name is shown from the first time the quantity is
     * drawn.
     */
    private void refreshQuantity() {
        quantityInput.setText(MoneyFormat.formatPreciseNumber(saleDetail.getQuantity()));
        refreshHeader();
    }

    private void refreshQuantity2() {
        quantityInput2.setText(MoneyFormat.formatPreciseNumber(saleDetail.getQuantitySecondary()));
    }

    /**
     * Both modes reset the amount to 0; only the title label differs.
     */
    private void resetDiscountInput() {
        if (discountSwitch.isChecked()) {
            amountTitleText.setText(R.string.amount_item);
            discountAmountInput.setText("0");
        } else {
            discountAmountInput.setText("0");
            amountTitleText.setText(R.string.percent);
        }
    }

    private void refreshHeader() {
        headerText.setText(saleDetail.getItemName());
    }


    /**
     * Checks removal on a copy with quantity 0, leaving the real line untouched; when
     * canRemoveItem returns true, a no-permission toast is shown and the picker does not open.
     */
    private void onEditToppingAction() {
        DmSaleDetail detail = SaleHelper.copyDetail(saleDetail);
        detail.setQuantity(0);
        if (ItemRemovalUtils.canRemoveItem(saleManager, businessChecker, detail)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
            return;
        }
        showSelectItemDialog();
    }

}
