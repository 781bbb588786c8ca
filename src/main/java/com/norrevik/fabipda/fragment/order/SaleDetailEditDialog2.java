/*
 * Shows a dialog for editing one sale line, built as a fragment over a shared DmSaleDetail that
 * the caller passes in through newInstance. The +/- buttons, the keyboard and the quantity fields
 * write straight into that detail, and onDismiss puts back the quantities saved at open time
 * unless saveChanges has moved those saved values forward. Confirming runs a fixed chain: a
 * removal check, then permission and confirmation prompts for price or discount changes, then an
 * optional reason prompt, and finally saveChanges, which writes through SaleBussiness and sends
 * cart-update broadcasts. Opening an edit dialog sends a "DIALOG_SINGLE_EDIT" broadcast, and each
 * open dialog closes when it receives one.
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

import app.device.DeviceConfig;
import app.session.Session;

public class SaleDetailEditDialog2 extends BaseDialog {

    /**
     * Log tag, and also the fragment tag for the child dialogs opened from here.
     */
    protected final String tag = getClass().getSimpleName();

    private EditSaleDetailCallback callback;

    private EditText quantityField;
    private View addButton;
    private View subButton;
    private EditText noteField;
    private TextView discountNameText;
    private TextView discountValueText;
    private EditText discountAmountField;
    private SwitchButton discountSwitch;
    private TextView amountTitleText;
    private RelativeLayout discountLayout;
    private LinearLayout noteLayout;
    private View amountLayout;
    private EditText priceField;
    /**
     * Quantity when the dialog opened, or as last saved. onDismiss writes it back to the detail,
     * which cancels unsaved +/- edits.
     */
    private double originalQuantity = 0;
    /**
     * Despite its name, this holds the second-unit quantity (getQuantity2), taken when the dialog
     * opened or as last saved, and onDismiss restores it.
     */
    private double originalAmount = 0;
    private DialogBroadcastReceiver closeReceiver;
    private DmSaleDetail saleDetail;
    private TextView unit1Text;
    private TextView unit2Text;
    private View addButton2;
    private View subButton2;
    private EditText quantityField2;
    private View unit2Layout;
    private View discountSectionLayout;
    /**
     * Taken from the item's open-price flag in bindData. When true, isPriceChanged always reports
     * no change, and the price row is shown anyway.
     */
    private boolean priceLocked = false;
    private TextView toppingMessageText;
    private TextView editToppingText;
    private ItemDatabase itemDatabase;
    private MenuItem2 currentItem;
    private TextView vatText;
    private StoreSettings storeConfig;
    /**
     * Owner of the sale's detail list. Every add, remove, update and change notification in this
     * dialog goes through it.
     */
    private SaleBussiness saleController;
    /**
     * Decides whether a removal or a reason prompt applies to a detail, and stores the reasons
     * that are entered.
     */
    private SaleDetailTracker permissionChecker;
    private DeviceConfig settings;
    private TextView upSizeText;

    // -------------------------------------------------------------------------
    // Callback interface
    // -------------------------------------------------------------------------

    public interface EditSaleDetailCallback {
        /**
         * Called only from replaceItem, after the old detail has been swapped for the new one.
         */
        void onItemReplaced();

        /**
         * Called after an item replacement and again from onDismiss whenever a callback is set, so
         * the host refreshes after every close.
         */
        void onRefresh();
    }

    // -------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------

    private String getDiscountText() {
        // A checked switch means a fixed amount per item and an unchecked one means a percent, the
        // same mapping that applyDiscount and resetDiscountFields use.
        boolean percentMode = discountSwitch.isChecked();
        double amount = MoneyFormat.parseCurrency(discountAmountField.getText().toString());

        // For example, a field holding 5 gives the formatted currency plus the per-item text when
        // checked, and "5%" when unchecked.
        String suffix = percentMode
                ? MoneyFormat.formatCurrency(amount) + " " + activity.getString(R.string.per_item)
                : MoneyFormat.formatPlain(amount) + "%";

        return suffix;
    }

    /**
     * Needs settings, saleDetail and keyboard to be set already. onCreate sets settings,
     * newInstance sets saleDetail, and onCreateView creates keyboard just before calling this.
     */
    private void bindListeners() {
        discountLayout.setVisibility(View.VISIBLE);

        if (settings.isKeyboardDotEnabled()) {
            keyboard.setDotEnabled(true);
        } else {
            keyboard.setDotEnabled(false);
        }

        // On the mini layout the note and discount sections stack vertically, and the discount
        // block widens to the full row.
        if (settings.isPosMini()) {
            noteLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) discountLayout.getLayoutParams();
            layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            discountLayout.requestLayout();
        }

        closeButton.setOnClickListener(view -> onBackClick(view));
        moreButton.setOnClickListener(view -> onConfirmClick(view));
        addButton.setOnClickListener(view -> onIncreaseClick(view));
        subButton.setOnClickListener(view -> onDecreaseClick(view));

        // The watcher detaches itself while updateAmountField runs, because that method may call
        // setText on this same field; otherwise each rewrite would fire the watcher again.
        discountAmountField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                discountAmountField.removeTextChangedListener(this);
                updateAmountField();
                discountAmountField.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        discountSwitch.setOnCheckedChangeListener((button, checked) -> onDiscountSwitchChanged(button, checked));

        // Each edit is clamped into the range 0 to 9999 before it is stored on the detail, so
        // typing 12000 stores 9999. The field keeps the text exactly as typed.
        quantityField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                double treatedQuantity;
                double quantity = MoneyFormat.parsePrecise(editable.toString());

                if (quantity < 0) {
                    treatedQuantity = 0;
                } else if (quantity > 9999) {
                    treatedQuantity = 9999;
                } else {
                    treatedQuantity = quantity;
                }

                saleDetail.setQuantity(treatedQuantity);
                quantityField.removeTextChangedListener(this);
                quantityField.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        // Fills the quantity field from the detail. The watcher above is already attached, so it
        // stores the same value back.
        refreshQuantity();

        addButton2.setOnClickListener(view -> onIncreaseQuantity2Click(view));
        subButton2.setOnClickListener(view -> onDecreaseQuantity2Click(view));

        // Works the same way as the first quantity watcher, with the same 0 to 9999 clamp, but
        // writes the second-unit quantity.
        quantityField2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                double treatedQuantity;
                double quantity = MoneyFormat.parsePrecise(editable.toString());

                if (quantity < 0) {
                    treatedQuantity = 0;
                } else if (quantity > 9999) {
                    treatedQuantity = 9999;
                } else {
                    treatedQuantity = quantity;
                }

                saleDetail.setQuantity2(treatedQuantity);
                quantityField2.removeTextChangedListener(this);
                quantityField2.addTextChangedListener(this);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        // The edit-topping label opens the removal-checked topping editor through
        // onDiscountSectionClick, and only while the line is unprinted.
        editToppingText.setOnClickListener(view -> onDiscountSectionClick(view));

        // The tap-to-adjust quantity dialog is attached only to unprinted lines (print status 0).
        if (saleDetail.getPrintStatus() == 0) {
            quantityField.setOnClickListener(view -> onQuantityFieldClick(view));
        }

        upSizeText.setOnClickListener(view -> onEditToppingClick(view));

        DebugLog.logWarning(tag, "In tem: " + saleDetail.getPrintStatus());
        // A printed line (status 1) gets its quantity and note fields disabled, the note dimmed
        // and a toast shown. The +/- handlers also check this status and do nothing.
        if (saleDetail.getPrintStatus() == 1) {
            noteField.setAlpha(0.5F);
            quantityField.setEnabled(false);
            noteField.setEnabled(false);
            ToastUtils.showResourceToast(App.getInstance(), R.string.printered_lable);
        }
    }

    /**
     * Listens for the same action that sendSingleEditBroadcast sends. onDismiss removes the
     * receiver through unregisterCloseReceiver.
     */
    private void registerCloseReceiver() {
        closeReceiver = new DialogBroadcastReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIALOG_SINGLE_EDIT");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(closeReceiver, intentFilter);
    }

    /**
     * Opens the quantity adjustment dialog for increasing or decreasing the quantity.
     */
    private void showQuantityDialog() {
        // The dialog starts from the current quantity. Its result is added to or subtracted from
        // the stored quantity and is not used as the new quantity.
        QuantityDialog quantityDialog = new QuantityDialog(activity, saleDetail.getQuantity()) {

            @Override
            public String getHeaderText() {
                return null;
            }

            @Override
            public void onConfirm(double quantity, boolean isIncrease) {
                double previousQuantity = saleDetail.getQuantity();
                double adjustedQuantity;
                TextView quantityView;

                // Example: with a stored quantity of 2, entering 3 gives 5.0 on increase and 0 on
                // decrease, because -1 is clamped to 0. Both branches write into the first
                // quantity field.
                if (isIncrease) {
                    adjustedQuantity = previousQuantity + quantity;
                    quantityView = quantityField;
                } else {
                    adjustedQuantity = previousQuantity - quantity;
                    if (adjustedQuantity < 0) {
                        adjustedQuantity = 0;
                    }
                    quantityView = quantityField;
                }

                // The text is built from a double, so it reads like "5.0". The field's watcher
                // then parses it, clamps it and stores it on the detail.
                quantityView.setText(adjustedQuantity + "");
            }
        };
        quantityDialog.show();
    }

    private void onQuantityFieldClick(View view) {
        showQuantityDialog();
    }

    /**
     * Opens the up-size buffet picker for the item looked up in bindData. The label's visibility
     * is also set in bindData.
     */
    private void onEditToppingClick(View view) {
        showItemDetailDialog(currentItem);
    }

    private void onBackClick(View view) {
        dismiss();
    }

    private void onConfirmClick(View view) {
        onConfirm();
    }

    private void onIncreaseClick(View view) {
        // Printed lines ignore the +/- buttons, which matches the disabled field set up in
        // bindListeners.
        if (saleDetail.getPrintStatus() == 1) {
            return;
        }

        double updatedQuantity = saleDetail.getQuantity() + 1;
        saleDetail.setQuantity(updatedQuantity);
        refreshQuantity();
    }

    private void onDecreaseClick(View view) {
        if (saleDetail.getPrintStatus() == 1) {
            return;
        }

        // Quantity never drops below 0. A line left at 0 is removed by saveChanges.
        double adjustedQuantity = saleDetail.getQuantity() - 1;
        if (adjustedQuantity < 0) {
            adjustedQuantity = 0;
        }

        saleDetail.setQuantity(adjustedQuantity);
        refreshQuantity();
    }

    /**
     * Changing the mode between percent and amount always resets the entered value to 0, so a
     * number typed for one mode is never read in the other.
     */
    private void onDiscountSwitchChanged(CompoundButton compoundButton, boolean isChecked) {
        resetDiscountFields();
    }

    /**
     * Unlike the first-unit buttons, these have no print-status guard and no upper clamp. Only
     * typed input goes through the 9999 clamp in the watcher.
     */
    private void onIncreaseQuantity2Click(View view) {
        double updatedQuantity = saleDetail.getQuantity2() + 1;
        saleDetail.setQuantity2(updatedQuantity);
        refreshQuantity2();
    }

    private void onDecreaseQuantity2Click(View view) {
        double adjustedQuantity = saleDetail.getQuantity2() - 1;
        if (adjustedQuantity < 0) {
            adjustedQuantity = 0;
        }

        saleDetail.setQuantity2(adjustedQuantity);
        refreshQuantity2();
    }

    /**
     * Only unprinted lines can reach the topping editor, and showDiscountConfirm2 adds a
     * removal-permission check before it.
     */
    private void onDiscountSectionClick(View view) {
        if (saleDetail.getPrintStatus() == 0) {
            showDiscountConfirm2();
        }
    }

    /**
     * Keys go to the first field whose isFocusable() is true, checked in the order quantity,
     * discount, second quantity. If the quantity field is focusable on a printed line, the key is
     * dropped and not passed on to another field.
     */
    private void onKeyboardKey(int keyCode) {
        if (quantityField.isFocusable()) {
            if (saleDetail.getPrintStatus() == 0) {
                keyboard.inputKey(quantityField, keyCode);
            }
        } else if (discountAmountField.isFocusable()) {
            keyboard.inputKey(discountAmountField, keyCode);
        } else if (quantityField2.isFocusable()) {
            keyboard.inputKey(quantityField2, keyCode);
        }
    }

    /**
     * Applies the updated topping selections to the current sale detail and persists them.
     */
    private void applyToppingDetail(DmSaleDetail updatedDetail) {
        // Replaces the whole topping list with the edited one instead of merging, then
        // recalculates the line amounts before updateDetail persists them.
        saleDetail.getToppings().clear();
        saleDetail.getToppings().addAll(updatedDetail.getToppings());
        saleDetail.updateItemAmounts();
        saleController.updateDetail(saleDetail);
    }

    /**
     * Does the same as applyToppingDetail; this one is used as the result handler for
     * ToppingFragment.
     */
    private void applySelectedDetail(DmSaleDetail updatedDetail) {
        saleDetail.getToppings().clear();
        saleDetail.getToppings().addAll(updatedDetail.getToppings());
        saleDetail.updateItemAmounts();
        saleController.updateDetail(saleDetail);
    }

    private void onItemSelected(MenuItem2 selectedItem) {
        replaceItem(selectedItem);
    }

    /**
     * Compares the parsed entry with getPriceOrg using exact double equality. Example: an original
     * of 20000 with 25000 typed counts as changed unless priceLocked is true.
     */
    private boolean isPriceChanged(double enteredPrice) {
        return enteredPrice != saleDetail.getPriceOrg() && !priceLocked;
    }

    /**
     * A discount needs a permission check only when it is above 0 and the store settings do not
     * allow direct discounts.
     */
    private boolean requiresDiscountPermission(double enteredDiscount) {
        StoreSettings storeSettings = App.getInstance().getDataStore().getExtraData();
        return enteredDiscount > 0 && !storeSettings.allowsDirectDiscount();
    }

    /**
     * Factory method to create a new instance of SaleDetailEditDialog2.
     */
    public static SaleDetailEditDialog2 newInstance(DmSaleDetail saleDetail, SaleBussiness saleBussiness,
                                                    SaleDetailTracker permissionChecker) {
        // The detail and the controllers are set directly on the instance, and both quantity
        // snapshots are taken here, before any edit.
        SaleDetailEditDialog2 fragment = new SaleDetailEditDialog2();

        fragment.saleDetail = saleDetail;
        fragment.originalQuantity = saleDetail.getQuantity();
        fragment.originalAmount = saleDetail.getQuantity2();
        fragment.saleController = saleBussiness;
        fragment.permissionChecker = permissionChecker;

        return fragment;
    }

    /**
     * Handles the confirm flow, ensuring permissions are sufficient and entries are valid.
     */
    private void onConfirm() {
        // When canRemoveItem returns true for the detail, the confirm stops with a not-permitted
        // toast and nothing is saved.
        if (ItemRemovalUtils.canRemoveItem(saleController, permissionChecker, saleDetail)) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_per_remove_items);
            return;
        }

        // When needsPermissionDialog returns true it has already shown either a confirmation or a
        // permission toast, and that confirmation's onOk carries the save forward. Otherwise the
        // reason prompt or the save runs here.
        boolean permissionDialogShown = needsPermissionDialog();
        if (!permissionDialogShown) {
            if (storeConfig.requiresChangeReason() && permissionChecker.needsReason(saleDetail)) {
                showReasonDialog();
            } else {
                saveChanges();
            }
        }
    }

    /**
     * Persists the changes the user made to the sale detail and propagates cart updates.
     */
    private void saveChanges() {
        // The parsed quantity on the next line is not used. Quantity is read from the detail,
        // which the field watchers keep up to date.
        double priceAfter = MoneyFormat.parseCurrency(priceField.getText().toString());
        MoneyFormat.parsePrecise(quantityField.getText().toString());

        // The typed price is applied only when the price row is visible and it differs from the
        // original price. Both the original price and the current price are set to it.
        if (priceAfter != saleDetail.getPriceOrg() && amountLayout.getVisibility() == View.VISIBLE) {
            saleDetail.setPriceOrg(priceAfter);
            saleDetail.setPrice(priceAfter);
        }

        // A discount is applied before the quantity branch, so a split-off line made by the copy
        // below carries the new discount as well.
        applyDiscount();

        double quantityAfterAdjustments = saleDetail.getQuantity();
        double originalQuantitySnapshot = originalQuantity;
        double quantityAfterEdit = saleDetail.getQuantity();

        // An increase is saved as a new detail for the extra quantity only, linked through
        // setSourceId to this detail. This detail goes back to its original quantity. Example:
        // original 2, edited 5 means the new detail holds 3 and this one stays at 2.
        if (quantityAfterAdjustments > originalQuantitySnapshot) {
            double quantityDifference = quantityAfterEdit - originalQuantity;
            originalAmount = saleDetail.getQuantity2();
            saleDetail.setNote(noteField.getText().toString().trim());
            DmSaleDetail newSaleDetail = SaleHelper.copyDetail(saleDetail);
            // Clearing the copied id makes addDetail treat the copy as a separate line rather than
            // this detail.
            newSaleDetail.resetDetailId();
            newSaleDetail.setQuantity(quantityDifference);
            newSaleDetail.updateItemAmounts();
            newSaleDetail.setSourceId(saleDetail.getDetailId());
            saleController.addDetail(newSaleDetail);
            saleDetail.setQuantity(originalQuantity);
        } else {
            // Same or lower quantity: the change is noted only when the value differs. The
            // snapshots are moved forward so that onDismiss does not undo the saved values.
            if (originalQuantitySnapshot != quantityAfterEdit) {
                saleController.markQuantityChanged();
            }
            originalQuantity = saleDetail.getQuantity();
            originalAmount = saleDetail.getQuantity2();
            saleDetail.updateItemAmounts();
            saleDetail.setNote(noteField.getText().toString().trim());

            // A quantity of 0 removes the line. Any other value keeps it and recalculates its
            // totals.
            if (saleDetail.getQuantity() == 0) {
                saleController.removeDetail(saleDetail);
            } else {
                saleDetail.recalculateTotals();
            }
        }

        // After every save the cart-update and line broadcasts go out, the controller listeners
        // are notified, and the dialog closes. onDismiss then writes back the moved snapshots,
        // which leaves the saved state as it is.
        Utilities.broadcastCartUpdate();
        Utilities.broadcastActionData(2, saleDetail.getLineId());
        saleController.notifyChanged();
        dismiss();
    }

    /**
     * Broadcasts a request that closes any other open edit dialog.
     */
    public static void sendSingleEditBroadcast() {
        // The action string must match the filter in registerCloseReceiver, otherwise open dialogs
        // would not close.
        Intent updateIntent = new Intent();
        updateIntent.setAction("DIALOG_SINGLE_EDIT");
        App.getInstance().dispatchLocalIntent(updateIntent);
    }

    /**
     * Binds the sale detail values to the view widgets in the dialog.
     */
    private void bindData() {
        // The lookup by item code may return null, for example for a custom item. The else branch
        // then shows the topping label only when topping selection is on.
        currentItem = itemDatabase.getItemByCode(saleDetail.getItemCode());
        if (currentItem != null) {
            CustomizationOptions customizationOptions = currentItem.getCustomizations();

            // The topping label needs customization options on the item and must not be a custom
            // item. An up-size item below hides the label and shows the up-size text in its place.
            if ((customizationOptions != null && customizationOptions.getOptions() != null) && !saleDetail.isCustomItem()) {
                editToppingText.setVisibility(View.VISIBLE);
            } else {
                editToppingText.setVisibility(View.GONE);
            }

            this.priceLocked = currentItem.getExtraData().isOpenPrice();
            if (currentItem.hasUpSize() && currentItem.getUpSizeItem() != null) {
                upSizeText.setVisibility(View.VISIBLE);
                editToppingText.setVisibility(View.GONE);
            } else {
                upSizeText.setVisibility(View.GONE);
            }
        } else {
            if (saleDetail.isCustomItem() && settings.isToppingSelectionEnabled()) {
                editToppingText.setVisibility(View.VISIBLE);
            } else {
                editToppingText.setVisibility(View.GONE);
            }
        }
        editToppingText.setText(App.getInstance().getResourceText(R.string.edit_topping));

        noteField.setText(saleDetail.getNote());

        // The promotion row is shown only when the detail already has a discount amount above 0.
        if (saleDetail.getDiscountAmount() > 0) {
            discountSectionLayout.setVisibility(View.VISIBLE);
            discountNameText.setText(saleDetail.getDiscountName());
            discountValueText.setText(MoneyFormat.formatCurrency(saleDetail.getDiscountAmount()));
        } else {
            discountSectionLayout.setVisibility(View.GONE);
        }

        // The first quantity field gets keyboard input setup only on unprinted lines. The other
        // three fields always get it, and the key routing in onKeyboardKey depends on that setup.
        if (saleDetail.getPrintStatus() == 0) {
            setupInputField(quantityField);
        }

        setupInputField(quantityField2);
        setupInputField(discountAmountField);
        setupInputField(priceField);

        keyboard.setOnKeyListener(this::onKeyboardKey);

        priceField.setText(MoneyFormat.formatPrecise(saleDetail.getPriceOrg()));

        // A line priced at 0 that has toppings shows a message built from the first topping's name
        // and price, put in place of "#item" in the template.
        if (saleDetail.getPriceOrg() == 0 && saleDetail.getToppings().size() > 0) {
            toppingMessageText.setVisibility(View.VISIBLE);
            SaleItem firstModifier = saleDetail.getToppings().get(0);
            String template = App.getInstance().getResourceText(R.string.discount_apply_to_item);
            String formatted = template.replace("#item", firstModifier.getItemName() + ": " + MoneyFormat.formatCurrency(firstModifier.getPriceOrg()));
            toppingMessageText.setText(formatted);
        } else {
            toppingMessageText.setText("");
            toppingMessageText.setVisibility(View.GONE);
        }

        StoreSettings storeSettings = App.getInstance().getDataStore().getExtraData();
        // The price row is shown when the store allows price edits or when the item has
        // priceLocked set. saveChanges reads the typed price only when this row is visible.
        if (storeSettings.allowsPriceEdit() || priceLocked) {
            amountLayout.setVisibility(View.VISIBLE);
        } else {
            amountLayout.setVisibility(View.GONE);
        }

        // The second-unit row appears only when the detail has a second unit. Both unit labels are
        // then shown with a leading "/".
        if (!TextUtils.isEmpty(saleDetail.getUnit2())) {
            unit2Layout.setVisibility(View.VISIBLE);
            unit1Text.setText("/" + saleDetail.getUnit1());
            unit2Text.setText("/" + saleDetail.getUnit2());
        } else {
            unit2Layout.setVisibility(View.GONE);
            unit1Text.setText("");
            unit2Text.setText("");
        }

        // Rates are stored as fractions and multiplied by 100 for display, so 0.1 shows as "Vat:
        // 10.0". The detail variant is used only when neither rate flag is set.
        if (storeSettings.showsVatRate() || storeSettings.showsItemVatRate()) {
            vatText.setVisibility(View.VISIBLE);
            vatText.setText("Vat: " + saleDetail.getVatTaxRate() * 100);
        } else if (storeSettings.showsVatDetail()) {
            vatText.setVisibility(View.VISIBLE);
            String vatDetails = "Vat: " + saleDetail.getVatTaxRate() * 100 + "% " + "- " + MoneyFormat.formatCurrency(saleDetail.getVatTaxAmount());

            // Goes two levels deep, over the toppings and then each topping's sub-items, adding ",
            // name (rate% - amount)" for each entry.
            for (SaleItem modifier : saleDetail.getToppings()) {
                String modifierDetail = ", " + modifier.getItemName() + " (" + modifier.getVatTaxRate() * 100 + "%" + " -  " + MoneyFormat.formatCurrency(modifier.getVatTaxAmount()) + ")";
                vatDetails = vatDetails + modifierDetail;

                for (SaleItem modifierModifier : modifier.getSubItems()) {
                    modifierDetail = ", " + modifierModifier.getItemName() + " (" + modifierModifier.getVatTaxRate() * 100 + "%" + " -  " + MoneyFormat.formatCurrency(modifierModifier.getVatTaxAmount()) + ")";
                    vatDetails = vatDetails + modifierDetail;
                }
            }
            vatText.setText(vatDetails);
        }
    }

    private void applyDiscount() {
        double entered = MoneyFormat.parseCurrency(discountAmountField.getText().toString());
        // A value of 0 or less leaves any existing discount on the detail unchanged.
        if (entered <= 0) {
            return;
        }

        boolean isPerAmount = discountSwitch.isChecked();

        // Checked means a direct amount per item. Unchecked means a percent, stored as a fraction,
        // so 15 becomes 0.15 for both the discount and the direct rate.
        if (isPerAmount) {
            saleDetail.clearDiscount();
            saleDetail.setDiscountName(activity.getString(R.string.discount_driect));
            saleDetail.setDiscountType(Promotion.DISCOUNT_TYPE_DIRECT);
            saleDetail.setDiscountValue(entered);
            saleDetail.setDirectDiscountAmount(entered);
        } else {
            saleDetail.clearDiscount();
            saleDetail.setDiscountName(activity.getString(R.string.discount_driect));
            saleDetail.setDiscountType(Promotion.DISCOUNT_TYPE_DIRECT);
            saleDetail.setDiscount(entered / 100);
            saleDetail.setDirectDiscountRate(entered / 100);
        }
    }

    private void showDiscountConfirm(String discountType) {
        BaseAlertDialog confirmDialog = new BaseAlertDialog(activity) {

            @Override
            public String getHeaderText() {
                return activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                String template;
                String value;
                // The type comes from needsPermissionDialog. A price change alone shows the typed
                // price, a discount alone shows getDiscountText, and both together fill "#values"
                // and "#amount" in one template.
                if ("DIRECT_AMOUNT".equals(discountType)) {
                    template = activity.getString(R.string.mess_amount_driect);
                    value = priceField.getText().toString();
                } else if ("DIRECT_DISCOUNT".equals(discountType)) {
                    template = activity.getString(R.string.mess_discount_driect);
                    value = getDiscountText();
                } else {
                    template = activity.getString(R.string.mess_discount_amount_driect);
                    value = template.replace("#values", getDiscountText())
                            .replace("#amount", priceField.getText().toString());
                    return value;
                }

                return template.replace("#values", value);
            }

            @Override
            public void onCancel() {
                // Cancelling the confirmation closes this alert and also the edit dialog, so
                // onDismiss restores the original quantities.
                dismiss();
                SaleDetailEditDialog2.this.dismiss();
            }

            @Override
            public void onOk() {
                // Uses the same reason rule as onConfirm, so an approved price or discount change
                // can still require a reason before the save.
                boolean needReason = storeConfig.requiresChangeReason() && permissionChecker.needsReason(saleDetail);
                if (needReason) {
                    showReasonDialog();
                } else {
                    saveChanges();
                }

                // The alert is dismissed after the save or the reason prompt has started.
                // saveChanges has by then dismissed the edit dialog itself.
                dismiss();
            }
        };

        confirmDialog.setOkText(R.string.btn_xacnhan);
        confirmDialog.show();
    }

    /**
     * Asks for a reason before saving the changes.
     */
    private void showReasonDialog() {
        DeleteItemDialog reasonDialog = new DeleteItemDialog(activity) {

            @Override
            public void onCancelClicked() {
                dismiss();
            }

            @Override
            public void onReasonConfirmed(String reason) {
                // The reason is stored against the detail id before saveChanges. For a quantity
                // increase, saveChanges sets a new detail whose source id is this detail's id.
                permissionChecker.saveReason(saleDetail.getDetailId(), reason);
                saveChanges();
                dismiss();
            }
        };
        reasonDialog.show();
    }

    /**
     * Launches the appropriate topping edit dialog based on configuration flags.
     */
    private void showEditDialog() {
        DialogFragment dialogFragment;
        // The topping-selection setting picks the editor. Each editor's result handler copies its
        // toppings onto this detail and persists it.
        if (settings.isToppingSelectionEnabled()) {
            dialogFragment = ToppingSelectionFragment.newInstance(
                    saleDetail,
                    saleController.getSale().getSaleType(),
                    updatedDetail -> applyToppingDetail(updatedDetail));
        } else {
            dialogFragment = ToppingFragment.newInstance(
                    saleDetail,
                    saleController.getSale().getSaleType(),
                    updatedDetail -> applySelectedDetail(updatedDetail));
        }

        dialogFragment.show(activity.getSupportFragmentManager(), tag);
    }

    /**
     * Displays the buffet topping editor when the item supports upgraded sizes.
     */
    private void showItemDetailDialog(MenuItem2 menuItem) {
        // The picked item goes through onItemSelected into replaceItem, which swaps the whole line
        // for a new detail.
        UpSizeBuffetFragment.newInstance(
                menuItem,
                saleController.getSale(),
                selectedItem -> onItemSelected(selectedItem)).show(activity.getSupportFragmentManager(), tag);
    }

    private void unregisterCloseReceiver() {
        // Any exception from unregistering is caught and ignored, so closing the dialog never
        // fails here.
        try {
            LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(closeReceiver);
            DebugLog.logDebug(tag, "unRegistMainBroadCast");
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the current sale detail with a new generated detail and updates callbacks.
     */
    private void replaceItem(MenuItem2 menuItem) {
        // A null selection does nothing and leaves the dialog open.
        if (menuItem != null) {
            DmSaleDetail newDetail = saleController.createDetail(menuItem);
            // The new detail keeps the current quantity, which may hold unsaved +/- edits, and is
            // added after the old detail has been removed.
            newDetail.setQuantity(saleDetail.getQuantity());

            saleController.removeDetail(saleDetail);
            saleController.addDetail(newDetail);

            if (callback != null) {
                callback.onItemReplaced();
                callback.onRefresh();
            }

            dismiss();
        }
    }

    /**
     * Normalizes the discount amount text entered by the user.
     */
    private void updateAmountField() {
        // Percent mode caps the value at 100, so 150 becomes "100". Amount mode reformats the
        // number but skips text ending in ".", so the user can still type decimals.
        if (!discountSwitch.isChecked()) {
            double discountValue = MoneyFormat.parseCurrency(discountAmountField.getText().toString());
            if (discountValue > 100) {
                discountAmountField.setText("100");
            }
        } else {
            String sourceText = discountAmountField.getText().toString();
            double value = MoneyFormat.parseCurrency(sourceText);
            if (sourceText.endsWith(".")) {
                return;
            }
            discountAmountField.setText(MoneyFormat.formatPreciseNumber(value));
        }
    }

    /**
     * Shows a confirmation or a permission message for a changed price or discount;
     * returns true when one was shown.
     */
    private boolean needsPermissionDialog() {
        double enteredPrice = MoneyFormat.parseCurrency(priceField.getText().toString());
        double enteredDiscount = MoneyFormat.parseCurrency(discountAmountField.getText().toString());
        Session session = App.getInstance().getConfigManager();

        // The combined case is checked first because it needs both permissions. Each case returns
        // true whether it opened the confirmation or only showed the permission toast, and then
        // onConfirm saves nothing more.
        if (isPriceChanged(enteredPrice) && requiresDiscountPermission(enteredDiscount)) {
            if (session.isPermitted("SALE_PROMO.ITEM_DISCOUNT")
                    && session.isPermitted("SALE_PROMO.CHANGE_PRICE")) {
                showDiscountConfirm("DIRECT_DISCOUNT_AMOUNT");
            } else {
                ToastUtils.showTextToast(
                        activity,
                        App.getInstance().getResourceText(R.string.mess_permission)
                );
            }
            return true;
        }

        if (isPriceChanged(enteredPrice)) {
            if (session.isPermitted("SALE_PROMO.CHANGE_PRICE")) {
                showDiscountConfirm("DIRECT_AMOUNT");
            } else {
                ToastUtils.showTextToast(
                        activity,
                        App.getInstance().getResourceText(R.string.mess_permission)
                );
            }
            return true;
        }

        if (requiresDiscountPermission(enteredDiscount)) {
            if (session.isPermitted("SALE_PROMO.ITEM_DISCOUNT")) {
                showDiscountConfirm("DIRECT_DISCOUNT");
            } else {
                ToastUtils.showTextToast(
                        activity,
                        App.getInstance().getResourceText(R.string.mess_permission)
                );
            }
            return true;
        }

        return false;
    }

    /**
     * Setting the text fires the quantity watcher, which stores the same clamped value. The header
     * then shows the item name.
     */
    private void refreshQuantity() {
        quantityField.setText(MoneyFormat.formatPreciseNumber(saleDetail.getQuantity()));
        refreshHeader();
    }

    /**
     * Unlike refreshQuantity, this does not refresh the header.
     */
    private void refreshQuantity2() {
        quantityField2.setText(MoneyFormat.formatPreciseNumber(saleDetail.getQuantity2()));
    }

    private void resetDiscountFields() {
        if (discountSwitch.isChecked()) {
            amountTitleText.setText(R.string.amount_item);
            discountAmountField.setText("0");
        } else {
            discountAmountField.setText("0");
            amountTitleText.setText(R.string.percent);
        }
    }

    private void refreshHeader() {
        headerText.setText(saleDetail.getItemName());
    }

    private void showDiscountConfirm2() {
        // The check runs on a copy set to quantity 0, so the removal rule is tested as if the line
        // were removed and the real detail stays unchanged.
        DmSaleDetail deletionCandidate = SaleHelper.copyDetail(saleDetail);
        deletionCandidate.setQuantity(0);

        if (ItemRemovalUtils.canRemoveItem(saleController, permissionChecker, deletionCandidate)) {
            ToastUtils.showTextToast(activity, App.getInstance().getResourceText(R.string.mess_permission));
            return;
        }

        showEditDialog();
    }

    /**
     * Picks the mini layout from the device settings. Both layouts must define every view id that
     * onCreateView looks up.
     */
    protected int getLayoutResId() {
        if (App.getInstance().getDevice().getExtraData().isPosMini()) {
            return R.layout.popup_edit_saledetail_posmini;
        }
        return R.layout.popup_edit_saledetail;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View parentView = layoutInflater.inflate(getLayoutResId(), null);

        // The keyboard is created first because bindListeners, called at the end of this method,
        // sets its dot mode.
        keyboard = new NumberKeyboard(parentView.findViewById(R.id.number_keyboard));
        closeButton = parentView.findViewById(R.id.btn_icon1);
        moreButton = parentView.findViewById(R.id.add_item);
        quantityField = parentView.findViewById(R.id.quantity);
        addButton = parentView.findViewById(R.id.add);
        subButton = parentView.findViewById(R.id.sub);
        headerText = parentView.findViewById(R.id.header_text);
        noteField = parentView.findViewById(R.id.note);
        discountNameText = parentView.findViewById(R.id.name_discount);
        discountValueText = parentView.findViewById(R.id.value);
        discountAmountField = parentView.findViewById(R.id.amount_values_discount);
        amountTitleText = parentView.findViewById(R.id.title_amount);
        rootView = parentView.findViewById(R.id.parent);

        discountSwitch = parentView.findViewById(R.id.switch_discount_values);
        discountLayout = parentView.findViewById(R.id.layout_discount_direct);
        noteLayout = parentView.findViewById(R.id.ln_note_dis);
        amountLayout = parentView.findViewById(R.id.layout_amount_direct);
        priceField = parentView.findViewById(R.id.price);
        // Price input is formatted as money while typing, and saveChanges parses it with
        // parseCurrency.
        priceField.addTextChangedListener(new MoneyTextWatcher(priceField));
        unit1Text = parentView.findViewById(R.id.unit_1);
        unit2Text = parentView.findViewById(R.id.unit_2);
        discountSectionLayout = parentView.findViewById(R.id.layout_disscount);
        quantityField2 = parentView.findViewById(R.id.quantity_2);
        addButton2 = parentView.findViewById(R.id.add_2);
        subButton2 = parentView.findViewById(R.id.sub_2);
        unit2Layout = parentView.findViewById(R.id.layout_unit2);
        editToppingText = parentView.findViewById(R.id.edit_topping);
        toppingMessageText = parentView.findViewById(R.id.mess_disscount_topping);
        vatText = parentView.findViewById(R.id.vat_in_item);
        upSizeText = parentView.findViewById(R.id.up_size_buffe);

        // Listener binding happens only after every view is found, since bindListeners touches
        // most of these fields.
        attachTouchListeners(rootView);
        bindListeners();

        return parentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logWarning(tag, "Resume");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Focus starts on the quantity field.
        quantityField.requestFocus();

        // The broadcast is sent before this dialog registers its own receiver, so the close
        // request is aimed at edit dialogs that are already open.
        refreshQuantity();
        refreshQuantity2();
        bindData();
        sendSingleEditBroadcast();
        registerCloseReceiver();
    }

    public void setCallback(EditSaleDetailCallback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature is requested before any content is set on the window, which is when
        // a request like this has to be made.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.translucent_dark))
        );
        // A tap outside closes the dialog, which leads to onDismiss and its quantity restore, the
        // same as pressing back.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These settings must be loaded here because bindListeners, run from onCreateView, reads
        // settings, and the confirm flow reads storeConfig.
        itemDatabase = ItemDatabase.getInstance(this.activity);
        storeConfig = App.getInstance().getDataStore().getExtraData();
        settings = App.getInstance().getDevice().getExtraData();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Writes back the snapshot quantities and recalculates the amounts, which discards unsaved
        // +/- or typed changes to this detail. After a save the snapshots already match what was
        // kept.
        saleDetail.setQuantity(originalQuantity);
        saleDetail.setQuantity2(originalAmount);
        saleDetail.updateItemAmounts();

        unregisterCloseReceiver();
        if (callback != null) {
            callback.onRefresh();
        }
    }

    /**
     * Dismisses this dialog when another edit dialog sends the close broadcast.
     */
    private class DialogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions from dismiss are caught and ignored, so a close broadcast that cannot
            // dismiss this dialog has no further effect.
            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }
}
