/*
 * Binds one sale line into a cart row and turns taps on that row into edits of the sale held by
 * SaleBussiness. bind casts the data to DmSaleDetail, and bindDetail fills the name, price,
 * struck-through pre-discount price, note, order time and count. The colours depend on how much of
 * the quantity is done and how long the line has waited. A tap opens the edit dialog, and a long
 * press opens a context menu whose choice comes back through onMenuAction to remove or copy the
 * line. After a change the adapter is notified when set and the ChangeListener is told, so the
 * screen can follow the new sale state.
 */
package com.norrevik.fabipda.holder.sale;

import android.app.Activity;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.dialog.DeleteItemDialog;
import com.norrevik.fabipda.dialog.QuantityCopyDialog;
import com.norrevik.fabipda.dialog.fragment.ContextMenuDialogFragment;
import com.norrevik.fabipda.fragment.order.SaleDetailEditDialog2;
import com.norrevik.fabipda.holder.BaseHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.store.PosStore;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.ItemRemovalUtils;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.SaleHelper;
import com.norrevik.fabipda.util.ToastUtils;

import java.util.Calendar;

public class SaleCartItemHolder extends BaseHolder implements menu.ItemSelectListener {
    private AppCompatActivity activity;
    private BaseAdapter adapter;
    private DmSaleDetail detail;
    private TextView nameView;
    private TextView priceView;
    private TextView countView;
    private TextView discountView;
    private TextView timeView;
    private TextView noteView;
    private ChangeListener listener;
    private SaleBussiness saleManager;
    /**
     * Tracker passed in as spaRules; removeItem asks it whether this line needs a note before
     * deletion, and the note dialog stores the reason in it keyed by sale detail id.
     */
    private SaleDetailTracker rules;
    /**
     * Read only in createItemView, so setClickEnabled must be called before the view is created to
     * have any effect.
     */
    private boolean clickEnabled = true;
    /**
     * Kept so a second long press dismisses the menu that is still showing before a new one opens.
     */
    private ContextMenuDialogFragment dialogFragment;

    public SaleCartItemHolder(Activity context, SaleBussiness data, SaleDetailTracker spaRules, ChangeListener context1) {
        super(context);
        this.activity = (AppCompatActivity) context;
        saleManager = data;
        rules = spaRules;
        listener = context1;
    }

    /**
     * Leaves rules and listener unset; every listener call in this class is null-guarded.
     */
    public SaleCartItemHolder(Activity context, SaleBussiness data) {
        super(context);
        this.activity = (AppCompatActivity) context;
        saleManager = data;
    }


    /**
     * Shown when a served line is deleted. The reason is stored in rules first, then the line is
     * removed and the sale refreshed, as on the plain path in removeItem. Cancelling only closes
     * the dialog, so the line stays.
     */
    private void showNoteDialog() {
        new DeleteItemDialog(context) {

            @Override
            public void onCancelClicked() {
                dismiss();
            }

            @Override
            public void onReasonConfirmed(String reason) {
                rules.putNote(detail.getIdSaleDetail(), reason);
                saleManager.removeDetail(detail);
                saleManager.refresh();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (listener != null)
                    listener.onChanged();
                dismiss();
            }
        }.show();
    }

    /**
     * Highlights the time badge when the line has waited longer than its service time. The order
     * hour and minute are placed on today's date, so elapsed minutes are now minus that time, and
     * a service time of 0 falls back to 15 minutes. Example: ordered at 10:00, now 10:20, service
     * 900000 ms gives 15, and 20 > 15 switches to the delivery border with white text. When not
     * exceeded, the badge keeps whatever style the caller set.
     */
    private void updateTimeColor(DmSaleDetail saleDetail) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, saleDetail.getHour());
        cal.set(Calendar.MINUTE, saleDetail.getMinute());

        long diffInMinus = (System.currentTimeMillis() - cal.getTimeInMillis()) / (1000 * 60);

        long service = saleDetail.getServiceTimeMillis() / 60000;

        if (service == 0) {
            service = 15;
        }

        if (diffInMinus > service) {
            timeView.setBackgroundResource(R.drawable.border_color_deliveri);
            timeView.setTextColor(resources.getColor(R.color.white));
        }
    }

    /**
     * Lines with no service time get a plain grey badge, so the 15-minute fallback in
     * updateTimeColor only matters on the partly-done path.
     */
    private void applyTimeStyle(DmSaleDetail saleDetail) {
        if (saleDetail.getServiceTimeMillis() == 0) {
            timeView.setBackgroundResource(0);
            timeView.setTextColor(resources.getColor(R.color.color_808080));
        } else {
            updateTimeColor(saleDetail);
        }
    }

    /**
     * Chooses the badge from progress. Nothing done uses the time rules. Partly done sets an
     * orange border that the overdue style may then override. Fully done sets blue. When
     * quantityDone exceeds quantity no branch runs, and timeView keeps its earlier styling.
     */
    private void applyStatusStyle(DmSaleDetail saleDetail) {

        if (saleDetail.getQuantityDone() == 0d) {
            applyTimeStyle(saleDetail);
        } else if (saleDetail.getQuantityDone() < saleDetail.getQuantity()) {
            timeView.setBackgroundResource(R.drawable.border_color_f7941d);
            timeView.setTextColor(resources.getColor(R.color.white));
            updateTimeColor(saleDetail);
        } else if (saleDetail.getQuantityDone() == saleDetail.getQuantity()) {
            timeView.setBackgroundResource(R.drawable.border_color_005ea5);
            timeView.setTextColor(resources.getColor(R.color.white));
        }
    }

    /**
     * While a voucher is applied, a toast is shown instead of the edit dialog.
     */
    private void showDetailDialog() {
        if (saleManager.isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
        } else {
            SaleDetailEditDialog2 editDialog = SaleDetailEditDialog2.newInstance(detail, saleManager, rules);
            editDialog.setCallback(new SaleDetailEditDialog2.EditSaleDetailCallback() {
                // A replaced item asks the listener to reset the whole list, while a refresh
                // rebinds just this row and reports a change.
                @Override
                public void onItemReplaced() {
                    if (listener != null)
                        listener.onReset();
                }

                @Override
                public void onRefresh() {
                    bindDetail(detail);
                    if (listener != null)
                        listener.onChanged();
                }
            });
            editDialog.show(activity.getSupportFragmentManager(), tag);
        }

    }

    /**
     * Refused under a voucher like the edit dialog. The menu is titled with the item name, and its
     * choice arrives in onMenuAction because this holder is the listener.
     */
    private void showQuantityDialog() {
        if (saleManager.isVoucherApplied()) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.dang_su_dung_voucher);
            return;
        }

        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
        dialogFragment = new ContextMenuDialogFragment(true, false);
        dialogFragment.setTitleText(detail.getItemName());
        dialogFragment.setListener(this);
        dialogFragment.show(activity.getSupportFragmentManager(), tag);

    }

    private void onItemClick(View view) {
        showDetailDialog();

    }

    private boolean onItemLongClick(View view) {
        showQuantityDialog();
        return true;
    }

    /**
     * isServed already includes flagEnabled, so the note dialog appears only when the store flag
     * is on and the tracker holds this line; otherwise the line is removed at once.
     */
    private void removeItem() {

        boolean flagEnabled = PosStore.loadPosData().getExtraData().isFlagEnabled();
        boolean isServed = flagEnabled && rules.containsDetail(detail);

        if (flagEnabled && isServed) {
            showNoteDialog();
        } else {
            // Removal and refresh happen before the adapter and listener are told, so they read
            // the sale after the change.
            saleManager.removeDetail(detail);
            saleManager.refresh();
            if (adapter != null) {
                DebugLog.logDebug(tag, "Data change");
                adapter.notifyDataSetChanged();
            }
            if (listener != null)
                listener.onChanged();
        }
    }

    /**
     * Stores the line for the click and menu handlers and fills every view; the edit dialog's
     * refresh also calls it so the row shows edited values.
     */
    private void bindDetail(DmSaleDetail saleDetail) {
        detail = saleDetail;
        String itemName;
        if (App.getInstance().getDevice().getOrderBussiness().isShowUnit()) {
            itemName = detail.getItemName() + " (" + detail.getUnitId() + ")";
        } else {
            itemName = detail.getItemName();
        }

        nameView.setText(itemName);

        applyStatusStyle(detail);

        // The shown price is the line total plus its items amount.
        double price = detail.getTotalAmount() + detail.getItemsAmount();
        priceView.setText(MoneyFormat.formatCurrency(price));

        countView.setText(MoneyFormat.formatPreciseNumber(detail.getQuantity()));
        double amountDiscount = detail.getDiscountAmount() + detail.sumDiscountAmount();
        double amountDiscountOnPrice = detail.getPartnerMarketingAmount() + detail.sumAmountDiscountOnPrice();

        // The struck-through figure is the price before discount. Line and item discounts take
        // precedence, and the on-price discount is shown only when those sum to zero. Example: a
        // price of 90000 with a discount of 10000 shows 90000 and a struck 100000.
        if (amountDiscount != 0) {
            discountView.setVisibility(View.VISIBLE);
            priceView.setText(MoneyFormat.formatCurrency(price));
            discountView.setText(MoneyFormat.formatCurrency(price + amountDiscount));
            discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            if (amountDiscountOnPrice == 0) {
                discountView.setVisibility(View.GONE);
            } else {
                discountView.setVisibility(View.VISIBLE);
                priceView.setText(MoneyFormat.formatCurrency(price));
                discountView.setText(MoneyFormat.formatCurrency(price + amountDiscountOnPrice));
                discountView.setPaintFlags(discountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        // Description and note are joined on a new line, and the view is hidden when the result is
        // empty.
        String note = detail.getDescriptionText();
        if (!TextUtils.isEmpty(detail.getNote())) {
            note += "\n" + detail.getNote();
        }

        noteView.setText(note);

        if (TextUtils.isEmpty(note)) {
            noteView.setVisibility(View.GONE);
        } else {
            noteView.setVisibility(View.VISIBLE);
        }

        timeView.setVisibility(View.VISIBLE);
        // Hour and minute are joined without padding, so 9 and 5 show as 9:5.
        String valueTime = detail.getHour() + ":" + detail.getMinute();
        timeView.setText(valueTime);
        // A positive last service time gives the count a blue badge, otherwise a neutral grey
        // border.
        if (detail.getLastTimeService() > 0) {
            countView.setBackgroundResource(R.drawable.border_color_005ea5);
            countView.setTextColor(resources.getColor(R.color.white));
        } else {
            countView.setTextColor(resources.getColor(R.color.text_36));
            countView.setBackgroundResource(R.drawable.border_color_dc);
        }

    }

    /**
     * Copies the line with a quantity taken from the dialog. The copy gets a new id and zero done
     * and printed counts, so it counts as a fresh line. Its amounts are recomputed before it joins
     * the sale, and then the sale totals are refreshed. A quantity of zero or less shows a toast
     * and leaves the dialog open.
     */
    private void copyItem(final DmSaleDetail detail) {
        new QuantityCopyDialog(context, detail) {
            @Override
            public void onIconClick() {
                dismiss();
            }

            @Override
            public void onSubmit(double total) {
                if (total > 0) {
                    DmSaleDetail copyDetail = SaleHelper.copyDetail(detail);
                    copyDetail.generateSaleDetailId();
                    copyDetail.setQuantityDone(0d);
                    copyDetail.setPrintedCount(0);
                    copyDetail.setQuantity(total);
                    copyDetail.updateItemAmounts();
                    copyDetail.recalculateTotals();
                    saleManager.getSale().getDetails().add(copyDetail);
                    saleManager.getSale().refreshTotals();
                    if (listener != null) {
                        listener.onChanged();
                    }
                    dismiss();
                } else {
                    ToastUtils.showMessageToast(App.getInstance().getResourceText(R.string.valid_quantity_copy_item));
                }
            }
        }.show();
    }

    /**
     * Action 1 removes the line and action 4 copies it; other ids are ignored. Before removing, a
     * copy with quantity 0 goes through ItemRemovalUtils.canRemoveItem; when that returns true, a
     * toast is shown and nothing is removed.
     */
    @Override
    public void onMenuAction(int position, int actionId) {
        switch (actionId) {
            case 1:
                DmSaleDetail tempDetail = SaleHelper.copyDetail(detail);
                tempDetail.setQuantity(0);
                if (ItemRemovalUtils.canRemoveItem(saleManager, rules, tempDetail)) {
                    ToastUtils.showResourceToast(App.getInstance(), R.string.not_per_remove_items);
                    return;
                }
                removeItem();
                break;
            case 4:
                copyItem(detail);
                break;

        }
    }

    protected int getLayoutId() {
        return R.layout.adapter_item_in_cart;
    }

    /**
     * Inflates without a parent and looks up the row views once for bindDetail to reuse. The view
     * is tagged with this holder so the holder can be found from the view.
     */
    public void createItemView(int position, View contentView, ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(getLayoutId(), null);
        nameView = (TextView) view.findViewById(R.id.name);
        priceView = (TextView) view.findViewById(R.id.price);
        countView = (TextView) view.findViewById(R.id.count_cart);
        discountView = (TextView) view.findViewById(R.id.discount);
        timeView = (TextView) view.findViewById(R.id.time);
        noteView = (TextView) view.findViewById(R.id.note);
        setView(view);
        if (clickEnabled) {
            view.setOnClickListener(v -> onItemClick(v));
            view.setOnLongClickListener(v -> onItemLongClick(v));
        }
        view.setTag(this);
    }

    /**
     * Optional; the removal paths notify it only when it is set.
     */
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void bind(Object data) {
        bindDetail((DmSaleDetail) data);
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public interface ChangeListener {
        void onChanged();

        void onReset();
    }
}
