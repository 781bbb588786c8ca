/*
 * Shows the cart of a point-of-sale order as a full-screen dialog. The SaleDetailTracker splits
 * the order's details into the newItems and orderedItems lists, and each list is shown through its
 * own adapter; both adapters share one footer view holding the price rows. createInstance hands in
 * the SaleOrder, the SaleBussiness that computes totals, the tracker and a CartActionListener.
 * Each user action either edits the sale through the manager and redraws through refreshViews or
 * updateViews, or reports a string code such as "CONFIRM_ORDER" to the listener and closes the
 * dialog. A local broadcast receiver, registered in onViewCreated and unregistered in onDestroy,
 * re-splits the cart when the list-item broadcast arrives.
 */
package com.norrevik.fabipda.fragment.posclient.phone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.activities.OrderActivity;
import com.norrevik.fabipda.adapter.SaleItemListAdapter;
import com.norrevik.fabipda.adapter.SaleListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.customview.CartSummaryView;
import com.norrevik.fabipda.dialog.BaseAlertDialog;
import com.norrevik.fabipda.dialog.InputNoteDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.dialog.AddShipFeeDialog;
import com.norrevik.fabipda.fragment.dialog.BaseDialog;
import com.norrevik.fabipda.fragment.dialog.PaymentDiscountDialog;
import com.norrevik.fabipda.fragment.order.SaleDetailEditDialog;
import com.norrevik.fabipda.fragment.posclient.base.InputVoucherFragment;
import com.norrevik.fabipda.fragment.posclient.net.WaitingCallPosFragment;
import com.norrevik.fabipda.holder.sale.SaleCartItemHolder;
import com.norrevik.fabipda.holder.sale.SaleListItemHolder;
import com.norrevik.fabipda.model.AmountLabel;
import com.norrevik.fabipda.model.promotion.Coupon;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.store.StoreSettings;
import com.norrevik.fabipda.restful.ApiException;
import com.norrevik.fabipda.restful.ApiRequest;
import com.norrevik.fabipda.restful.PdaOrderApi;
import com.norrevik.fabipda.restful.PdaOrderQueryApi;
import com.norrevik.fabipda.restful.RetrofitClients;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.IdGenerator;
import com.norrevik.fabipda.util.ItemRemovalUtils;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.Iterator;

import broadcast.BroadcastActions;
import app.device.DeviceConfig;
import app.model.printer.PrinterDevice;
import app.pos.model.SaleRequest;
import app.response.RestDmWraptDmSaleResponse;
import app.session.Session;

public class PhoneCartDialogFragment extends BaseDialog {
    /**
     * Set only by createInstance. Some methods read the sale through saleManager.getSale() and
     * others through saleOrder, and nothing here ties the two together. Edits made through one are
     * therefore seen through the other only if the caller passed the same object.
     */
    private SaleBussiness saleManager;
    private SaleDetailTracker cartService;
    private SaleOrder saleOrder;
    private PhoneCartDialogFragment.CartActionListener actionListener;

    private View customerView;
    private ListView listView;
    private TextView allTab;
    private TextView newTab;
    private TextView cancelOrderButton;
    protected TextView createSaleButton;
    protected TextView orderTokenText;
    private TextView cartPriceText;

    protected TextView discountLabel;
    protected TextView evoucherLabel;
    protected TextView serviceChargeLabel;
    protected TextView shipFeeLabel;
    protected TextView subtotalLabel;

    protected TextView discountAmount;
    protected TextView serviceChargeAmount;
    protected TextView evoucherAmount;
    protected TextView shipFeeAmount;
    private TextView vatAmount;

    protected View shipFeeLayout;
    protected View evoucherLayout;
    protected View discountLayout;
    protected View serviceChargeLayout;
    private View noteLayout;
    private View partnerLayout;
    private View commissionLayout;
    private CartSummaryView customerPanel;
    private ImageView printTestButton;
    private View paymentButton;
    private View controlPriceView;

    private View subPriceView;
    private ImageView btnIcon;
    private TextView commissionAmount;
    private TextView partnerAmount;
    private TextView orgPriceText;
    private TextView vatDiscountAmount;
    protected TextView noteText;
    private View vatLayout;
    private View vatDiscountLayout;

    private SaleItemListAdapter newItemsAdapter;
    private SaleListAdapter cartAdapter;
    /**
     * Never reassigned: splitChanges is handed these list objects, and the adapters are built over
     * the same references. Re-splitting and then calling notifyDataSetChanged therefore redraws
     * the list without building a new adapter.
     */
    protected ArrayList newItems = new ArrayList<>();
    protected ArrayList orderedItems = new ArrayList<>();
    /**
     * Holds at most one open context menu. showServiceFeeDialog, showVoucherDialog and
     * showDiscountDialog dismiss the previous menu before building a new one.
     */
    private ContextMenuDialogFragment currentDialog;
    private PhoneCartDialogFragment.ListItemInOrderTaTabletBroadcast cartReceiver;
    private DeviceConfig printerSettings;
    /**
     * Blocks a second sendPrintAction call while a request is in flight. It is set true before the
     * request and cleared in both onPrintSuccess and onPrintError. sendTemporaryPrint does not
     * read or set it.
     */
    protected boolean printing = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment. It is
     * used for the delayed cart refreshes and the delayed keyboard hiding.
     */
    private Handler handler = new Handler();

    /**
     * Receives the codes this dialog reports: "DELETE_ORDER", "BACK", "CONFIRM_ORDER",
     * "PAYMENT_SALE" and "PROCESS_VOUCHER". The WithSale variant also passes the updated sale from
     * the voucher dialog.
     */
    public interface CartActionListener {
        void onAction(String code);
        void onActionWithSale(String code, SaleOrder sale);
    }

    public class ListItemInOrderTaTabletBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the extra is missing, the value defaults to 1. That value matches no case, so
            // only an intent carrying KEY_ACTION 2 has any effect.
            int keyAction = intent.getIntExtra("KEY_ACTION", 1);
            switch (keyAction) {
                case 2:
                    // The order matters here: the lists are re-split first, then redrawn, then the
                    // tracker's new details are pushed back into the manager through setDetails.
                    PhoneCartDialogFragment.this.cartService.splitChanges(PhoneCartDialogFragment.this.saleOrder, newItems, orderedItems);
                    refreshViews();
                    PhoneCartDialogFragment.this.saleManager.setDetails(PhoneCartDialogFragment.this.cartService.getNewDetails(PhoneCartDialogFragment.this.saleOrder));
                    break;
            }
        }
    }

    private void showItemDetail(DmSaleDetail item) {
        SaleDetailEditDialog dialog = SaleDetailEditDialog.newInstance(item, this.saleManager, this.cartService);
        // The edit dialog reports a detail and a quantity delta, and updateItemQuantity adds that
        // delta to the matching line.
        dialog.setOnDetailChangedListener((detail, quantity) -> onDetailChanged(detail, quantity));
        dialog.show(this.activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Dims to half opacity and disables the VAT, service charge, commission, partner and
     * VAT-discount rows. It runs once, from onViewCreated, and no code in this class sets them
     * enabled again. Their visibility is still updated by updateViews.
     */
    private void disableActionButtons() {
        this.vatLayout.setEnabled(false);
        this.vatLayout.setAlpha(0.5f);
        App.getInstance().getConfigManager();
        this.serviceChargeLayout.setEnabled(false);
        this.serviceChargeLayout.setAlpha(0.5f);
        this.commissionLayout.setEnabled(false);
        this.commissionLayout.setAlpha(0.5f);
        this.partnerLayout.setEnabled(false);
        this.partnerLayout.setAlpha(0.5f);
        this.vatDiscountLayout.setEnabled(false);
        this.vatDiscountLayout.setAlpha(0.5f);
    }

    private void showNoteDialog() {
        (new InputNoteDialog(this.activity) {
            private void hideKeyboardOnIcon() {
                Utilities.hideKeyboard(PhoneCartDialogFragment.this.evoucherLayout, PhoneCartDialogFragment.this.activity);
            }

            private void hideKeyboardOnSubmit() {
                Utilities.hideKeyboard(PhoneCartDialogFragment.this.evoucherLayout, PhoneCartDialogFragment.this.activity);
            }

            @Override
            public void onIconClick() {
                this.dismiss();
                // The keyboard is hidden 100 ms after dismiss rather than at once, so the hiding
                // runs after the dismiss call has returned.
                PhoneCartDialogFragment.this.handler.postDelayed(() -> hideKeyboardOnIcon(), 100L);
            }

            @Override
            public void onSubmit(String note) {
                // The note goes both to the footer label and to the order. An empty note is still
                // written, and the label then ends with ": ".
                noteText.setText(App.getInstance().getResourceText(R.string.note) + ": " + note);
                saleOrder.setSaleNote(note);
                this.dismiss();
                PhoneCartDialogFragment.this.handler.postDelayed(() -> hideKeyboardOnSubmit(), 100L);
            }
        }).show();
    }

    /**
     * Finds the first detail whose id equals newItem's id and adds the delta to its quantity. For
     * example, a line at 2 with a delta of 1 becomes 3. The line's toppings are then replaced by
     * newItem's, its amounts are recomputed and the manager is refreshed. When no id matches,
     * nothing in the sale changes, but the views are still redrawn.
     */
    private void updateItemQuantity(DmSaleDetail newItem, double quantity) {
        Iterator iterator = this.saleOrder.getSaleDetailsList().iterator();

        while (iterator.hasNext()) {
            DmSaleDetail item = (DmSaleDetail) iterator.next();
            if (item.getIdSaleDetail().equals(newItem.getIdSaleDetail())) {
                item.setQuantity(item.getQuantity() + quantity);
                item.setToppings(newItem.ensureToppings());
                item.updateItemAmounts();
                this.saleManager.refresh();
                break;
            }
        }

        this.refreshViews();
        // 500 ms later, refreshCart re-splits the lists and chooses which tab to show.
        this.handler.postDelayed(() -> refreshCart(), 500L);
    }

    /**
     * Runs on a long press of the ship-fee row and does nothing while the ship fee is exactly 0.
     * Otherwise it opens a menu titled with the fee's name, or with R.string.phi_van_chuyen when
     * the name is empty. The menu's result goes to onServiceFeeResult.
     */
    private void showServiceFeeDialog() {
        if (this.saleOrder.getShipFee() == 0.0D) {
            return;
        }
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
        }

        this.currentDialog = new ContextMenuDialogFragment(true, false);
        String title = this.saleOrder.getShipFeeName();
        if (TextUtils.isEmpty(title)) {
            title = this.activity.getString(R.string.phi_van_chuyen);
        }

        this.currentDialog.setTitleText(title);
        this.currentDialog.setListener(this::onServiceFeeResult);
        this.currentDialog.show(this.activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Subtracts newItem's quantity from the detail with the same id. A line at 3 minus 1 keeps 2
     * and is recalculated; a line at 1 minus 1 reaches 0 and is removed from the manager. Removal
     * needs the result to be exactly 0.0, so any other remainder keeps the line.
     */
    private void restoreItem(DmSaleDetail newItem) {
        boolean found = false;
        Iterator iterator = this.saleOrder.getSaleDetailsList().iterator();

        while (iterator.hasNext()) {
            DmSaleDetail item = (DmSaleDetail) iterator.next();
            if (item.getIdSaleDetail().equals(newItem.getIdSaleDetail())) {
                double i = item.getQuantity();
                item.setQuantity(i + -1.0D * newItem.getQuantity());
                item.setToppings(newItem.ensureToppings());
                item.updateItemAmounts();
                if (item.getQuantity() == 0.0D) {
                    this.saleManager.removeDetail(item);
                } else {
                    item.recalculateTotals();
                }

                this.saleManager.refresh();
                found = true;
                break;
            }
        }

        // When no line matched, newItem's own quantity is negated (2 becomes -2), its amounts are
        // recomputed and it is passed to saleManager.addDiscount.
        if (!found) {
            newItem.setQuantity(newItem.getQuantity() * -1.0D);
            newItem.updateItemAmounts();
            this.saleManager.addDiscount(newItem);
        }

        this.refreshViews();
        // 300 ms later, refreshCartDelayed re-splits the lists and picks the tab.
        this.handler.postDelayed(() -> refreshCartDelayed(), 300L);
    }

    /**
     * restoreItem runs only when the user presses OK; Cancel just closes the alert.
     */
    private void confirmRestoreItem(DmSaleDetail item) {
        (new BaseAlertDialog(this.activity) {
            @Override
            public String getHeaderText() {
                return PhoneCartDialogFragment.this.activity.getString(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return PhoneCartDialogFragment.this.activity.getString(R.string.restore_item);
            }

            @Override
            public void onCancel() {
                this.dismiss();
            }

            @Override
            public void onOk() {
                restoreItem(item);
                this.dismiss();
            }
        }).show();
    }

    /**
     * Rebuilds the list over orderedItems. Selecting a row opens the detail editor, and removing a
     * row asks for confirmation before restoreItem runs. Both adapters receive the same
     * subPriceView as their footer, but only the adapter set last is attached to the ListView.
     */
    private void showCartAdapter() {
        this.cartAdapter = new SaleListAdapter(this.activity, this.orderedItems, new SaleListItemHolder.ItemActionListener() {
            @Override
            public void onItemSelected(DmSaleDetail item) {
                PhoneCartDialogFragment.this.showItemDetail(item);
            }

            @Override
            public void onItemRemoved(DmSaleDetail item) {
                PhoneCartDialogFragment.this.confirmRestoreItem(item);
            }
        });
        this.cartAdapter.setFooter(this.subPriceView);
        this.listView.setAdapter(this.cartAdapter);
        this.cartAdapter.notifyDataSetChanged();
        // refreshViews calls newItemsAdapter, so showNewItemsAdapter must have run once before
        // this point. onViewCreated keeps that order.
        this.refreshViews();
    }

    /**
     * Rebuilds the list over newItems. The manager and tracker are passed in so item holders can
     * change quantities, and each change redraws the totals through refreshViews. onReset is left
     * empty.
     */
    private void showNewItemsAdapter() {
        this.newItemsAdapter = new SaleItemListAdapter(this.activity, this.newItems, this.saleManager, this.cartService, new SaleCartItemHolder.ChangeListener() {
            @Override
            public void onChanged() {
                PhoneCartDialogFragment.this.refreshViews();
            }

            @Override
            public void onReset() {
            }
        });
        this.newItemsAdapter.setFooter(this.subPriceView);
        this.listView.setAdapter(this.newItemsAdapter);
        this.newItemsAdapter.notifyDataSetChanged();
        this.refreshViews();
    }

    /**
     * Clears both tabs first, then highlights allTab for 0 and newTab for 1. Any other index
     * leaves both tabs plain.
     */
    private void selectTab(int index) {
        this.allTab.setBackgroundResource(android.R.color.transparent);
        this.newTab.setBackgroundResource(android.R.color.transparent);
        this.allTab.setTextColor(this.activity.getResources().getColor(R.color.black_title));
        this.newTab.setTextColor(this.activity.getResources().getColor(R.color.black_title));
        if (index == 0) {
            this.allTab.setBackgroundColor(this.activity.getResources().getColor(R.color.trans_4D005EA5));
            this.allTab.setTextColor(this.activity.getResources().getColor(R.color.O05EA5));
        }

        if (index == 1) {
            this.newTab.setBackgroundColor(this.activity.getResources().getColor(R.color.trans_4D005EA5));
            this.newTab.setTextColor(this.activity.getResources().getColor(R.color.O05EA5));
        }

    }

    /**
     * On OK, the listener receives "DELETE_ORDER". This method does not dismiss the fragment
     * itself.
     */
    private void confirmCancelOrder() {
        (new BaseAlertDialog(this.activity) {
            @Override
            public String getHeaderText() {
                return App.getInstance().getResourceText(R.string.thongbao);
            }

            @Override
            public String getMessageText() {
                return App.getInstance().getResourceText(R.string.cancel_order);
            }

            @Override
            public void onCancel() {
                this.dismiss();
            }

            @Override
            public void onOk() {
                this.dismiss();
                PhoneCartDialogFragment.this.actionListener.onAction("DELETE_ORDER");
                this.dismiss();
            }
        }).show();
    }

    /**
     * Shows the commission row only when the amount is above zero, and prefixes the amount with "
     * - ". A zero or negative amount hides the row.
     */
    private void updateCommission() {
        if (this.saleOrder.getCommissionAmount() > 0.0D) {
            this.commissionLayout.setVisibility(View.VISIBLE);
            this.commissionAmount.setText(" - " + MoneyFormat.formatCurrency(this.saleOrder.getCommissionAmount()));
        } else {
            this.commissionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The menu entries depend on the store's print type. "CHECK_LIST" adds item id 1,
     * "PROVISIONAL_INVOICE" adds id 2, and "CHECK_LIST_AND_PROVISIONAL_INVOICE" adds both. Any
     * other value hides the print button. onMenuItemSelected maps these same ids back to print
     * actions.
     */
    private void showPrintMenu() {
        PopupMenu popup = new PopupMenu(this.activity, this.printTestButton, Gravity.TOP);
        StoreSettings store = App.getInstance().getDataStore().getStoreSettings();
        if ("CHECK_LIST".equals(store.getPrintType())) {
            popup.getMenu().add(1, 1, 1, R.string.food_check);
        } else if ("PROVISIONAL_INVOICE".equals(store.getPrintType())) {
            popup.getMenu().add(2, 2, 2, R.string.phieu_tam_tinh);
        } else if ("CHECK_LIST_AND_PROVISIONAL_INVOICE".equals(store.getPrintType())) {
            popup.getMenu().add(1, 1, 1, R.string.food_check);
            popup.getMenu().add(2, 2, 2, R.string.phieu_tam_tinh);
        } else {
            this.printTestButton.setVisibility(View.GONE);
        }

        popup.setOnMenuItemClickListener(this::onMenuItemSelected);
        popup.show();
    }

    /**
     * The row is visible only when the VAT discount is above zero, but its text is written in
     * either case.
     */
    private void updateVatDiscount() {
        double discountVatAmount = this.saleManager.getSale().getDiscountVatAmount();
        this.vatDiscountLayout.setVisibility(discountVatAmount > 0.0D ? View.VISIBLE : View.GONE);
        this.vatDiscountAmount.setText(" - " + MoneyFormat.formatCurrency(discountVatAmount));
    }

    /**
     * VAT row visibility follows only the store's isVatIncludedType setting.
     */
    private void updateVatVisibility() {
        if (App.getInstance().getDataStore().getStoreSettings().isVatIncludedType()) {
            this.vatLayout.setVisibility(View.VISIBLE);
        } else {
            this.vatLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Opens only when the sale has a non-zero voucher amount and no voucher code. The menu title
     * is the voucher's name, or R.string.the_giam_gia when the name is empty. The result goes to
     * onVoucherDialogResult.
     */
    private void showVoucherDialog() {
        if (this.saleManager.getSale().getVoucherAmount() != 0.0D && !this.saleManager.getSale().hasVoucherCode()) {
            if (this.currentDialog != null) {
                this.currentDialog.dismiss();
            }

            this.currentDialog = new ContextMenuDialogFragment(true, false);
            if (TextUtils.isEmpty(this.saleManager.getSale().getVoucherName())) {
                this.currentDialog.setTitleText(getString(R.string.the_giam_gia));
            } else {
                this.currentDialog.setTitleText(this.saleManager.getSale().getVoucherName());
            }

            this.currentDialog.setListener(this::onVoucherDialogResult);
            this.currentDialog.show(this.activity.getSupportFragmentManager(), TAG);
        }
    }

    private void unregisterCartReceiver() {
        DebugLog.logWarning(TAG, "UNRegister broad cast");
        // Any exception from unregistering is printed and swallowed, so onDestroy always
        // completes.
        try {
            LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.cartReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Long-press path for the payment discount. It does nothing while the extra discount is
     * exactly 0, and the result goes to onPaymentDiscountResult.
     */
    private void showDiscountDialog() {
        if (this.saleManager.getSale().getDiscountExtraAmount() == 0.0D) {
            return;
        }
        if (this.currentDialog != null) {
            this.currentDialog.dismiss();
        }

        this.currentDialog = new ContextMenuDialogFragment(true, false);
        String title = this.saleManager.getSale().getDiscountExtraName();
        if (TextUtils.isEmpty(title)) {
            title = this.activity.getString(R.string.chiet_khau);
        }

        this.currentDialog.setTitleText(title);
        this.currentDialog.setListener(this::onPaymentDiscountResult);
        this.currentDialog.show(this.activity.getSupportFragmentManager(), TAG);
    }

    /**
     * The label changes only for a non-empty note, so an empty note leaves the label's previous
     * text in place.
     */
    private void updateNote() {
        if (!TextUtils.isEmpty(this.saleOrder.getSaleNote())) {
            this.noteText.setText(App.getInstance().getResourceText(R.string.note) + ": " + this.saleOrder.getSaleNote());
        }
    }

    private void updatePartnerFee() {
        if (this.saleOrder.getPartnerMarketingAmount() > 0.0D) {
            this.partnerLayout.setVisibility(View.VISIBLE);
            this.partnerAmount.setText(MoneyFormat.formatCurrency(this.saleOrder.getPartnerMarketingAmount()));
        } else {
            this.partnerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * A positive extra discount shows its name, or the default label when the name is empty, and
     * shows the amount negated: 5000 is formatted as formatCurrency(-5000). A zero or negative
     * amount shows the add icon with empty text.
     */
    private void updatePaymentDiscount() {
        if (this.saleOrder.getDiscountExtraAmount() > 0.0D) {
            if (TextUtils.isEmpty(this.saleOrder.getDiscountExtraName())) {
                this.discountLabel.setText(R.string.payment_discount);
            } else {
                this.discountLabel.setText(this.saleOrder.getDiscountExtraName());
            }

            this.discountAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            this.discountAmount.setText(MoneyFormat.formatCurrency(-this.saleOrder.getDiscountExtraAmount()));
        } else {
            this.discountAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
            this.discountAmount.setText("");
            this.discountLabel.setText(R.string.payment_discount);
        }
    }

    /**
     * Exactly zero shows the add icon with no text. Any other value, including a negative one, is
     * formatted and shown.
     */
    private void updateShipFee() {
        if (this.saleOrder.getShipFee() == 0.0D) {
            this.shipFeeAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
            this.shipFeeAmount.setText("");
        } else {
            this.shipFeeAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            this.shipFeeAmount.setText(MoneyFormat.formatCurrency(this.saleOrder.getShipFee()));
        }

    }

    private void updateVat() {
        this.vatAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        this.vatAmount.setText(MoneyFormat.formatCurrency(this.saleOrder.getVatAmount()));
    }

    /**
     * At zero or below, the row shows the add icon. It is then hidden when a voucher is already
     * applied and the store does not allow multiple vouchers; otherwise it is shown. A positive
     * amount shows the voucher name, or the default label, and the amount negated.
     */
    private void updateEvoucher() {
        if (this.saleManager.getSale().getVoucherAmount() <= 0.0D) {
            this.evoucherAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
            this.evoucherAmount.setText("");
            this.evoucherLabel.setText(R.string.the_giam_gia);

            if (saleManager.isVoucherApplied() && !App.getInstance().getDataStore().getStoreSettings().hasMultiVoucher()) {
                this.evoucherLayout.setVisibility(View.GONE);
            } else {
                this.evoucherLayout.setVisibility(View.VISIBLE);
            }
        } else {

            if (TextUtils.isEmpty(this.saleManager.getSale().getVoucherName())) {
                this.evoucherLabel.setText(R.string.the_giam_gia);
            } else {
                this.evoucherLabel.setText(this.saleManager.getSale().getVoucherName());
            }

            this.evoucherAmount.setText(MoneyFormat.formatCurrency(-this.saleManager.getSale().getVoucherAmount()));
            this.evoucherAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Called from onViewCreated before either adapter exists, so nothing in it may reach
     * refreshViews.
     */
    private void setupListeners() {
        this.updateVatVisibility();
        this.selectTab(1);
        this.btnIcon.setOnClickListener(this::onBackClick);
        this.controlPriceView.setOnClickListener(this::onConfirmClick);
        this.cancelOrderButton.setOnClickListener(this::onCancelClick);
        this.printTestButton.setOnClickListener(this::onPrintClick);
        // The wiring is crossed by name: newTab runs onItemsTabClick, which selects index 1 and
        // shows orderedItems, and allTab runs onNewItemsTabClick, which selects index 0 and shows
        // newItems.
        this.newTab.setOnClickListener(this::onItemsTabClick);
        this.allTab.setOnClickListener(this::onNewItemsTabClick);
        // The ship-fee row appears only when the device config enables ship fees and the order has
        // no table id.
        if (this.printerSettings.isEnableShipFee() && !this.saleOrder.hasTableId()) {
            this.shipFeeLayout.setVisibility(View.VISIBLE);
        } else {
            this.shipFeeLayout.setVisibility(View.GONE);
        }
        this.evoucherLayout.setVisibility(View.VISIBLE);
        this.evoucherLayout.setOnLongClickListener(this::onEvoucherLongClick);
        this.evoucherLayout.setOnClickListener(this::onEvoucherClick);
        this.discountLayout.setOnClickListener(this::onDiscountClick);
        this.discountLayout.setOnLongClickListener(this::onDiscountLongClick);
        this.shipFeeLayout.setOnClickListener(this::onShipFeeClick);
        this.shipFeeLayout.setOnLongClickListener(this::onShipFeeLongClick);
        this.noteLayout.setOnClickListener(this::onNoteClick);
        // "POS_PAYMENT.PMT" controls the payment button and "POS_PAYMENT.TEMPORARY" controls the
        // print button. The same Session object is captured for onPaymentClick, which checks the
        // permission again when the button is clicked.
        Session store = App.getInstance().getConfigManager();
        if (store.isPermitted("POS_PAYMENT.PMT")) {
            this.paymentButton.setVisibility(View.VISIBLE);
        } else {
            paymentButton.setVisibility(View.GONE);
        }
        if (store.isPermitted("POS_PAYMENT.TEMPORARY")) {
            printTestButton.setVisibility(View.VISIBLE);
        } else {
            printTestButton.setVisibility(View.GONE);
        }
        this.paymentButton.setOnClickListener(v -> this.onPaymentClick(store, v));
    }

    /**
     * When both the amount and the rate are zero, the row shows the add icon and the default
     * label. Otherwise it shows the amount. The label is the default text when the sale's label is
     * empty or equal to that default; otherwise it is "default (label)".
     */
    private void updateServiceCharge() {
        if (this.saleOrder.getServiceChargeAmount() == 0.0D && this.saleOrder.getServiceCharge() == 0.0D) {
            this.serviceChargeAmount.setText("");
            this.serviceChargeAmount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_add_blue, 0, 0, 0);
            this.serviceChargeLabel.setText(this.activity.getString(R.string.phi_dich_vu));
        } else {
            this.serviceChargeAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            this.serviceChargeAmount.setText(MoneyFormat.formatCurrency(this.saleOrder.getServiceChargeAmount()));
            String serviceLabel = this.activity.getString(R.string.phi_dich_vu);
            if (TextUtils.isEmpty(this.saleOrder.getServiceChargeLabel()) || serviceLabel.equals(this.saleOrder.getServiceChargeLabel())) {
                this.serviceChargeLabel.setText(serviceLabel);
            } else {
                this.serviceChargeLabel.setText(this.activity.getString(R.string.phi_dich_vu) + " (" + this.saleOrder.getServiceChargeLabel() + ")");
            }

        }
    }

    /**
     * Gates the confirm and cancel buttons in refreshViews and the choice between the zeroed and
     * the filled footer in updateViews.
     */
    private boolean canProcessOrder() {
        return this.cartService.hasAnyChange(this.saleOrder);
    }

    /**
     * Re-splits the lists and stays on tab 1 with the orderedItems adapter. When orderedItems is
     * empty, it switches to tab 0 and the newItems adapter; for example, three new lines and no
     * ordered lines land on tab 0. refreshCartDelayed runs the same steps.
     */
    private void refreshCart() {
        this.selectTab(1);
        this.cartService.splitChanges(this.saleOrder, this.newItems, this.orderedItems);
        if (this.orderedItems.size() == 0) {
            this.selectTab(0);
            this.showNewItemsAdapter();
        } else {
            this.showCartAdapter();
        }
    }

    private void refreshCartDelayed() {
        this.selectTab(1);
        this.cartService.splitChanges(this.saleOrder, this.newItems, this.orderedItems);
        if (this.orderedItems.size() == 0) {
            this.selectTab(0);
            this.showNewItemsAdapter();
        } else {
            this.showCartAdapter();
        }
    }

    protected int getLayoutId() {
        return R.layout.fragment_phone_cart;
    }

    /**
     * The sale, manager, tracker and listener are stored only in fields, not in the arguments
     * Bundle. They therefore exist only on an instance built by this method.
     */
    public static PhoneCartDialogFragment createInstance(SaleOrder sale, SaleBussiness manager, SaleDetailTracker service, PhoneCartDialogFragment.CartActionListener listener) {
        PhoneCartDialogFragment dlg = new PhoneCartDialogFragment();
        dlg.saleOrder = sale;
        dlg.saleManager = manager;
        dlg.cartService = service;
        dlg.actionListener = listener;
        return dlg;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(this.getLayoutId(), null);
        this.customerView = rootView.findViewById(R.id.customer);
        // The price footer is inflated on its own and later given to both adapters. Every price
        // row below is looked up in it, not in rootView.
        this.subPriceView = inflater.inflate(R.layout.include_sub_price_ship_view_cart, null);
        this.listView = (ListView) rootView.findViewById(R.id.listview);
        this.createSaleButton = (TextView) rootView.findViewById(R.id.create_custome_sale);
        this.orderTokenText = (TextView) rootView.findViewById(R.id.order_token);
        this.cartPriceText = (TextView) rootView.findViewById(R.id.cart_price);
        this.discountLabel = (TextView) this.subPriceView.findViewById(R.id.discount_label);
        this.evoucherLabel = (TextView) this.subPriceView.findViewById(R.id.evoucher_label);
        this.serviceChargeLabel = (TextView) this.subPriceView.findViewById(R.id.service_charge_label);
        this.shipFeeLabel = (TextView) this.subPriceView.findViewById(R.id.ship_fee_label);
        this.subtotalLabel = (TextView) this.subPriceView.findViewById(R.id.amount_subtotal_label);
        this.discountAmount = (TextView) this.subPriceView.findViewById(R.id.amount_discountpayment_values);
        this.evoucherAmount = (TextView) this.subPriceView.findViewById(R.id.amount_evoucher);
        this.serviceChargeAmount = (TextView) this.subPriceView.findViewById(R.id.amount_service_charge_label);
        this.shipFeeAmount = (TextView) this.subPriceView.findViewById(R.id.amount_ship_fee_label);
        this.evoucherLayout = this.subPriceView.findViewById(R.id.layout_evoucher);
        this.discountLayout = this.subPriceView.findViewById(R.id.layout_discount_payment);
        this.serviceChargeLayout = this.subPriceView.findViewById(R.id.layout_service_charge);
        this.vatAmount = (TextView) this.subPriceView.findViewById(R.id.amount_vat_label);
        this.vatLayout = this.subPriceView.findViewById(R.id.layout_vat);
        this.shipFeeLayout = this.subPriceView.findViewById(R.id.layout_ship_fee);
        this.noteLayout = this.subPriceView.findViewById(R.id.layout_note_sale);
        this.noteText = (TextView) this.subPriceView.findViewById(R.id.note_sale);
        this.printTestButton = (ImageView) rootView.findViewById(R.id.print_sale_test);
        this.paymentButton = rootView.findViewById(R.id.payment);
        // Needs saleOrder to be set already, which createInstance ensures. Changes made in the
        // summary panel redraw the totals through updateViews, and onClose is left empty.
        this.customerPanel = new CartSummaryView(this.activity, this.customerView, this.saleOrder.getStoreInfo(), this.saleManager, new CartSummaryView.CartSummaryListener() {
            @Override
            public void onClose() {
            }

            @Override
            public void onChanged() {
                PhoneCartDialogFragment.this.updateViews();
            }
        });
        this.allTab = (TextView) rootView.findViewById(R.id.all);
        this.newTab = (TextView) rootView.findViewById(R.id.new_id);
        this.cancelOrderButton = (TextView) rootView.findViewById(R.id.huy_order);
        this.controlPriceView = rootView.findViewById(R.id.control_price);
        this.btnIcon = (ImageView) rootView.findViewById(R.id.btn_icon1);
        this.commissionLayout = this.subPriceView.findViewById(R.id.layout_commission);
        this.commissionAmount = (TextView) this.subPriceView.findViewById(R.id.amount_commission);
        this.partnerLayout = this.subPriceView.findViewById(R.id.layout_partner_market);
        this.partnerAmount = (TextView) this.subPriceView.findViewById(R.id.amount_partner);
        this.orgPriceText = (TextView) rootView.findViewById(R.id.cart_org_price);
        this.vatDiscountAmount = (TextView) this.subPriceView.findViewById(R.id.amount_discount_vat);
        this.vatDiscountLayout = this.subPriceView.findViewById(R.id.layout_discount_vat);
        return rootView;
    }

    /**
     * When a voucher is applied and the store does not allow multiple vouchers, a toast is shown
     * and nothing opens. Otherwise the chosen promotion goes to onPromotionSelected.
     */
    protected void showDiscountSelector() {
        StoreSettings store = App.getInstance().getDataStore().getStoreSettings();
        App.getInstance().getConfigManager();
        if (!store.hasMultiVoucher() && this.saleManager.isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        PaymentDiscountDialog dialog = PaymentDiscountDialog.newInstance(this::onPromotionSelected, saleManager);
        dialog.show(activity.getSupportFragmentManager(), TAG);
        DebugLog.logWarning(TAG, "Layout Discount On Click");
    }

    /**
     * Without the "SALE_PROMO.E_VOUCHER" permission, a toast is shown. With it, the input opens
     * only when multiple vouchers are allowed or none is applied yet; in any other case nothing
     * happens.
     */
    protected void showPromotionDialog() {
        if (!App.getInstance().getConfigManager().isPermitted("SALE_PROMO.E_VOUCHER")) {
            ToastUtils.showToast(R.string.mess_permission);
        } else if (App.getInstance().getDataStore().getStoreSettings().hasMultiVoucher() || !this.saleManager.isVoucherApplied()) {
            InputVoucherFragment.newInstance(this.saleManager.getSale(),
                    new InputVoucherFragment.VoucherListener() {
                        @Override
                        public void onCouponSelected(Coupon coupon) {
                            PhoneCartDialogFragment.this.saleManager.applyPromotion(coupon);
                            PhoneCartDialogFragment.this.refreshViews();
                        }

                        @Override
                        public void onDismissed() {
                        }

                        @Override
                        public void onSaleUpdated(SaleOrder saleOrder) {
                            // The updated sale is handed to the listener with "PROCESS_VOUCHER",
                            // and this dialog then closes.
                            PhoneCartDialogFragment.this.actionListener.onActionWithSale("PROCESS_VOUCHER", saleOrder);
                            PhoneCartDialogFragment.this.dismiss();
                        }
                    }).show(this.activity.getSupportFragmentManager(), TAG);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed in onDestroy, so it stays registered for as long as the fragment
        // instance lives.
        this.unregisterCartReceiver();
    }

    /**
     * Prints through the local Retrofit client and PdaOrderApi.printFoodCheck, listing one printer
     * whose id is the device's check-food printer. The progress dialog is shown before the
     * request, and both callbacks hide it.
     */
    protected void sendTemporaryPrint(SaleOrder sale, String action) {
        if (!App.getInstance().getConfigManager().isPermitted("POS_PAYMENT.TEMPORARY")) {
            ToastUtils.showToast(R.string.mess_permission);
            return;
        }
        DeviceConfig printerSettings = DeviceConfig.getInstance();
        PdaOrderApi queryApi = RetrofitClients.getLocalRetrofit().create(PdaOrderApi.class);
        ApiRequest apiRequest = new ApiRequest();

        SaleRequest sr = new SaleRequest();
        sr.setSale(sale);
        sr.setParam(action);
        PrinterDevice printer = new PrinterDevice();
        printer.setPrinterDeviceId(printerSettings.getPrinterCheckFood());
        sr.getPrinterList().add(printer);

        BaseDialog.showProgress(this.activity);
        apiRequest.execute(queryApi.printFoodCheck(sr)
                , order -> {
                    handleOrderResult((RestDmWraptDmSaleResponse) order);
                }, (err) -> {
                    this.onRequestError(err);
                });
    }

    /**
     * Prints through the POS API by sending a createSalesOrder request with the command
     * "PRINT_FOOD_CHECK". Each call gets a fresh session key. The param takes the form
     * "action=PRINT_TEMPRICE&printer=<id>".
     */
    protected void sendPrintAction(String printType) {
        if (this.printing) {
            return;
        }
        DeviceConfig printerSettings = DeviceConfig.getInstance();
        SaleRequest sr = new SaleRequest();
        sr.setCommand("PRINT_FOOD_CHECK");
        sr.getUserClient().setRevLocal(this.saleManager.getSale().getRevLocal());
        sr.setSale(this.saleManager.getSale());
        sr.setSessionOrder(IdGenerator.uniqueKey());
        sr.setParam("action=" + printType + "&printer=" + printerSettings.getPrinterCheckFood());

        BaseDialog.showProgress(activity);
        // The flag is set just before the request, so a second menu tap during the call returns at
        // the guard above.
        this.printing = true;

        PdaOrderQueryApi queryApi = RetrofitClients.getPosApiRetrofit().create(PdaOrderQueryApi.class);
        new ApiRequest().execute(queryApi.createSalesOrder(sr)
                , order -> {
                    onPrintSuccess((RestDmWraptDmSaleResponse) order);
                }, (err) -> {
                    this.onPrintError(err);
                });
    }

    protected void showOrderCreated(RestDmWraptDmSaleResponse res) {
        DialogFragment dialog = WaitingCallPosFragment.newInstance(this.saleManager.getSale());
        dialog.show(this.activity.getSupportFragmentManager(), TAG);
        // Cancelable is false, so back presses and outside touches do not close the waiting
        // screen.
        dialog.setCancelable(false);
    }


    /**
     * Confirm and cancel are enabled only when the tracker reports a change. Payment depends only
     * on whether the sale has any details.
     */
    protected void refreshViews() {
        // Fails if newItemsAdapter has not been built yet, which is why onViewCreated builds it
        // first.
        this.newItemsAdapter.notifyDataSetChanged();
        if (this.canProcessOrder()) {
            this.controlPriceView.setAlpha(1);
            this.controlPriceView.setEnabled(true);
            this.cancelOrderButton.setAlpha(1);
            this.cancelOrderButton.setEnabled(true);
        } else {
            this.controlPriceView.setAlpha(0.5f);
            this.controlPriceView.setEnabled(false);
            this.cancelOrderButton.setAlpha(0.5f);
            this.cancelOrderButton.setEnabled(false);
        }

        if (!this.saleManager.getSale().isSaleDetailsEmpty()) {
            this.paymentButton.setAlpha(1);
            this.paymentButton.setEnabled(true);
        } else {
            this.paymentButton.setAlpha(0.5f);
            this.paymentButton.setEnabled(false);
        }

        this.updateViews();
    }


    /**
     * Outside return mode with no change, the footer is hidden and both tab counts and both prices
     * show zero. Otherwise the lists are re-split, allTab shows sumPositive(newItems), newTab
     * shows sumPositive(orderedItems), and the two prices come from getDiscount and getTotal. The
     * row updaters below run in both cases.
     */
    protected void updateViews() {
        if (!this.saleManager.isReturn() && !this.canProcessOrder()) {
            this.subPriceView.setVisibility(View.GONE);
            this.allTab.setText(App.getInstance().getResourceText(R.string.ordered_item) + " (0) ");
            this.newTab.setText(App.getInstance().getResourceText(R.string.news_items) + " (0) ");
            this.cartPriceText.setText("0");
            this.orgPriceText.setText("0");
        } else {
            this.cartService.splitChanges(this.saleManager.getSale(), this.newItems, this.orderedItems);
            this.allTab.setText(App.getInstance().getResourceText(R.string.ordered_item) + " (" + MoneyFormat.formatPreciseNumber(this.saleManager.sumPositive(this.newItems)) + ") ");
            this.newTab.setText(App.getInstance().getResourceText(R.string.news_items) + " (" + MoneyFormat.formatPreciseNumber(this.saleManager.sumPositive(this.orderedItems)) + ") ");
            this.cartPriceText.setText(MoneyFormat.formatCurrency(this.saleManager.getDiscount()));
            this.orgPriceText.setText(MoneyFormat.formatCurrency(this.saleManager.getTotal()));
            this.subPriceView.setVisibility(View.VISIBLE);
        }

        this.updatePaymentDiscount();
        this.updateServiceCharge();
        this.updateEvoucher();
        this.updateShipFee();
        this.updateVat();
        this.updateNote();
        this.updateCommission();
        this.updatePartnerFee();
        this.updateVatDiscount();
        // Runs after updateServiceCharge, so this visibility rule overrides whatever that method
        // left on the row.
        if (this.saleManager.getSale().isNoServiceOrDiscount() && !App.getInstance().getDataStore().getStoreSettings().isServiceChargeOptional()) {
            this.serviceChargeLayout.setVisibility(View.GONE);
        } else {
            this.serviceChargeLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds a new receiver on each call and listens only for ACTION_LIST_ITEM_IN_ORDER on the
     * LocalBroadcastManager.
     */
    protected void registerCartReceiver() {
        this.cartReceiver = new PhoneCartDialogFragment.ListItemInOrderTaTabletBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_LIST_ITEM_IN_ORDER);
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.cartReceiver, filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            // -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the dialog window fills the screen in
            // both directions.
            dialog.getWindow().setLayout(-1, -1);
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: split first, wire listeners (which select tab 1), then build the newItems
        // adapter before the cart adapter. The cart list therefore ends up attached, and
        // refreshViews finds newItemsAdapter already set.
        this.cartService.splitChanges(this.saleOrder, this.newItems, this.orderedItems);
        this.setupListeners();
        this.showNewItemsAdapter();
        this.showCartAdapter();
        this.disableActionButtons();
        this.registerCartReceiver();
        this.updateViews();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Feature id 1 is Window.FEATURE_NO_TITLE, and features must be requested before any
        // content is set.
        dialog.getWindow().requestFeature(1);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PopupAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.translucent_dark)));
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupListeners reads this cached config for the ship-fee rule; the print methods fetch
        // their own instance.
        this.printerSettings = DeviceConfig.getInstance();
    }

    /**
     * Only a result of which == 1 acts: it clears the voucher and recalculates the totals before
     * redrawing. Any other value does nothing.
     */
    private void onVoucherDialogResult(int position, int which) {
        if (which == 1) {
            this.saleManager.getSale().resetVoucher();
            this.saleManager.getSale().recalcTotals();
            this.updateViews();
        }
    }

    /**
     * Only which == 1 acts: it clears the discounts, recalculates the totals and redraws.
     */
    private void onPaymentDiscountResult(int position, int which) {
        if (which == 1) {
            this.saleManager.getSale().resetDiscounts();
            this.saleManager.getSale().recalcTotals();
            this.updateViews();
        }
    }

    private void onBackClick(View view) {
        this.actionListener.onAction("BACK");
        this.dismiss();
    }

    private void onConfirmClick(View view) {
        this.actionListener.onAction("CONFIRM_ORDER");
        this.dismiss();
    }

    /**
     * The name and amount chosen in the dialog go to the manager through applyPayment.
     * onServiceFeeResult clears the fee through the same call.
     */
    private void onShipFeeConfirmed(AmountLabel feeValue) {
        this.saleManager.applyPayment(feeValue);
        this.updateViews();
    }

    /**
     * The dialog starts with the current fee's name and amount and the sale's total amount.
     */
    private void onShipFeeClick(View view) {
        AddShipFeeDialog.newInstance(
                new AmountLabel(this.saleManager.getSale().getShipFeeName(), this.saleManager.getSale().getShipFee()),
                this.saleManager.getSale().getTotalAmount(),
                this::onShipFeeConfirmed)
                .show(this.activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Returning true consumes the long press, so the click listener does not also fire when the
     * finger lifts.
     */
    private boolean onShipFeeLongClick(View view) {
        this.showServiceFeeDialog();
        return true;
    }

    private void onNoteClick(View view) {
        this.showNoteDialog();
    }

    /**
     * Checks the permission again at click time against the Session captured in setupListeners.
     */
    private void onPaymentClick(Session store, View view) {
        if (!store.isPermitted("POS_PAYMENT.PMT")) {
            ToastUtils.showToast(R.string.mess_permission);
            return;
        }
        this.actionListener.onAction("PAYMENT_SALE");
        this.dismiss();
    }

    private void onCancelClick(View view) {
        this.confirmCancelOrder();
    }

    /**
     * Blocked with a toast when ItemRemovalUtils requires a permission check and the tracker
     * reports unsaved changes.
     */
    private void onPrintClick(View view) {
        if (ItemRemovalUtils.needsPermissionCheck() && this.cartService.hasChanges(this.saleManager.getSale())) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.not_modify_if_edit);
        } else {
            this.showPrintMenu();
        }
    }

    private void onItemsTabClick(View view) {
        this.cartService.splitChanges(this.saleManager.getSale(), this.newItems, this.orderedItems);
        this.selectTab(1);
        this.showCartAdapter();
    }

    private void onNewItemsTabClick(View view) {
        this.cartService.splitChanges(this.saleManager.getSale(), this.newItems, this.orderedItems);
        this.selectTab(0);
        this.showNewItemsAdapter();
    }

    /**
     * Returns true, so a long press does not also run onEvoucherClick on release.
     */
    private boolean onEvoucherLongClick(View view) {
        this.showVoucherDialog();
        return true;
    }

    /**
     * When the tracker reports a change, this reports "PROCESS_VOUCHER" and closes. With no
     * change, outside return mode it shows a toast and stops, and in return mode it opens the
     * promotion input.
     */
    private void onEvoucherClick(View view) {
        if (this.cartService.hasAnyChange(this.saleManager.getSale())) {
            this.actionListener.onAction("PROCESS_VOUCHER");
            this.dismiss();
        } else {
            if (!this.saleManager.isReturn()) {
                ToastUtils.showResourceToast(App.getInstance(), R.string.cart_not_empty);
                return;
            }
            this.showPromotionDialog();
        }
    }

    /**
     * When ItemRemovalUtils.canEditOrder returns true, only a permission toast is shown; otherwise
     * the discount selector opens.
     */
    private void onDiscountClick(View view) {
        if (ItemRemovalUtils.canEditOrder(this.saleManager)) {
            ToastUtils.showTextToast(this.activity, App.getInstance().getResourceText(R.string.mess_permission));
        } else {
            this.showDiscountSelector();
        }
    }

    /**
     * Returns true on both paths, so a long press does not also run onDiscountClick on release.
     */
    private boolean onDiscountLongClick(View view) {
        // A sale holding a voucher code shows a toast instead of the discount menu.
        if (this.saleManager.getSale().hasVoucherCode()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return true;
        }
        this.showDiscountDialog();
        return true;
    }

    private void onDetailChanged(DmSaleDetail item, double sec) {
        this.updateItemQuantity(item, sec);
    }

    private void onPromotionSelected(Coupon promotion) {
        this.saleManager.applyPromotion(promotion);
        this.refreshViews();
    }

    private void onServiceFeeResult(int position, int which) {
        if (which == 1) {
            // Clears the ship fee by applying an AmountLabel named "0" with amount 0.0.
            this.saleManager.applyPayment(new AmountLabel("0", 0.0D));

            this.updateViews();
        }
    }

    /**
     * With non-null data, finishes the host activity and then starts OrderActivity with the
     * returned sale, using that same activity as context. Null data only hides the progress
     * dialog.
     */
    private void handleOrderResult(RestDmWraptDmSaleResponse res) {
        BaseDialog.hideProgress();
        SaleRequest saleResponse = res.getData();
        if (saleResponse != null) {
            SaleOrder newOrder = saleResponse.getSale();
            this.activity.finish();
            OrderActivity.start(this.activity, newOrder);
        }

    }

    /**
     * Hides the progress dialog, shows the server's message, then shows the connection-error
     * notice.
     */
    private void onRequestError(ApiException err) {
        BaseDialog.hideProgress();
        ToastUtils.showMessageToast(err.getErrorMessage());
        Utilities.showConnectionError(this.activity);

    }

    /**
     * The flag is cleared before anything else so a later print can start. The string comparison
     * equals "true" only when getData() is non-null, so a null data result stops here.
     */
    private void onPrintSuccess(RestDmWraptDmSaleResponse res) {
        this.printing = false;
        BaseDialog.hideProgress();
        if (!("" + (res.getData() != null) + "").equals("true")) {
            return;
        }
        this.showOrderCreated(res);
    }

    /**
     * Clears the flag and the progress dialog on failure as well, so printing can be tried again.
     */
    private void onPrintError(ApiException err) {
        this.printing = false;

        BaseDialog.hideProgress();
        ToastUtils.showTextToast(App.getInstance(), err.getErrorMessage());
    }

    /**
     * When Utilities.isConfigured is true, ids 1 and 2 go through sendPrintAction; otherwise they
     * go through sendTemporaryPrint. Id 1 maps to "PRINT_FOODCHECK" and id 2 to "PRINT_TEMPRICE",
     * and any other id does nothing.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        if (Utilities.isConfigured()) {
            if (menuItem.getItemId() == 1) {
                this.sendPrintAction("PRINT_FOODCHECK");
            } else if (menuItem.getItemId() == 2) {
                this.sendPrintAction("PRINT_TEMPRICE");
            }
        } else if (menuItem.getItemId() == 1) {
            this.sendTemporaryPrint(this.saleManager.getSale(), "PRINT_FOODCHECK");
        } else if (menuItem.getItemId() == 2) {
            this.sendTemporaryPrint(this.saleManager.getSale(), "PRINT_TEMPRICE");
        }
        return false;
    }
}
