/*
 * A row for topping sale items that shows the name, the price or an out-of-stock label, and a "Nx
 * " quantity badge. The row's selected or unselected style follows whether the quantity is
 * non-zero. A tap on the row is checked against the item's active flag and then the stock tracker,
 * and only an active, in-stock item reaches the listener's onItemBlocked. OnToppingClickListener
 * lets callers implement a single onToppingClick method, which the default onItemBlocked forwards
 * to.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.item.SaleListAdapter;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.bussiness.OutOfStockTrackBussiness;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;

public class ToppingViewHolder extends AbstractViewHolder {
    private TextView nameText, priceText, quantityText;
    private SaleItem item;
    private View layout;
    private OnToppingSelectListener listener;
    private SaleListAdapter adapter;
    protected LayoutInflater inflater;
    OutOfStockTrackBussiness tracker;

    public ToppingViewHolder(Context context, View view, SaleListAdapter adapter, OnToppingSelectListener listener) {
        super(context, view);
        tracker = OutOfStockTrackBussiness.getInstance(context);
        this.listener = listener;
        this.adapter = adapter;
       bindViews(getView());
    }

    private void bindViews(View view) {
        nameText = view.findViewById(R.id.name);
        priceText = view.findViewById(R.id.price);
        quantityText = view.findViewById(R.id.quantity);
        layout = view.findViewById(R.id.layout);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The click handler sits on the row's root view, so a tap anywhere on the row goes through
        // the same checks.
        view.setOnClickListener(this::onRowClick);
    }

    private static int getLayoutRes() {
        return R.layout.adapter_item_topping_new;
    }

    private void onRowClick(View v) {
        // The inactive check runs first, so an item that is both inactive and out of stock shows
        // the items_not_active toast.
        if (item.getCheckActive() == 0) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.items_not_active);
        } else if (tracker.isOutOfStock(item.getItemId())) {
            ToastUtils.showResourceToast(App.getInstance(), R.string.out_of_stock);
        } else {
            listener.onItemBlocked(item);
        }
    }

    public static ToppingViewHolder create(Context context, LayoutInflater inflater, SaleListAdapter adapter, OnToppingSelectListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new ToppingViewHolder(context, view, adapter, listener);
    }

    public interface OnToppingSelectListener {
        void onItemBlocked(SaleItem item);
    }

    // The topping screens' name for OnToppingSelectListener.
    public interface OnToppingClickListener extends OnToppingSelectListener {
        void onToppingClick(SaleItem item);

        /**
         * Because this default supplies onItemBlocked, onToppingClick is the only abstract method,
         * and an implementation needs nothing else to receive row taps.
         */
        default void onItemBlocked(SaleItem item) {
            onToppingClick(item);
        }
    }

    private void applySelected() {
        layout.setBackgroundResource(R.drawable.border_topping_select);
        nameText.setTextColor(resources.getColor(R.color.white));
        quantityText.setTextColor(resources.getColor(R.color.white));
        priceText.setTextColor(resources.getColor(R.color.white));
    }

    private void applyUnselected() {
        quantityText.setTextColor(resources.getColor(R.color.text_36));
        priceText.setTextColor(resources.getColor(R.color.text_36));
        nameText.setTextColor(resources.getColor(R.color.text_36));
        layout.setBackgroundResource(R.drawable.border_topping_unselect);
    }
    
    private void bindItem(SaleItem item) {
        this.item = item;
        // Only an exact 0.0 counts as unselected; any other value, e.g. 2, shows the badge and the
        // selected style.
        if (item.getQuantity() == 0.0) {
            applyUnselected();
            // INVISIBLE keeps the badge's space in the layout, so the name and price do not shift
            // between the two states.
            quantityText.setVisibility(View.INVISIBLE);
            quantityText.setText("");
        } else {
            quantityText.setVisibility(View.VISIBLE);
            // A quantity of 2 is shown as formatPlain(2) followed by "x ".
            quantityText.setText(MoneyFormat.formatPlain(this.item.getQuantity()) + "x ");
            applySelected();
        }

        // The out-of-stock label replaces only the price text; the selection colours set above
        // stay as they are.
        if (tracker.isOutOfStock(item.getItemId()))
            priceText.setText(resources.getString(R.string.out_of_stock));
        else
            priceText.setText(MoneyFormat.formatPrecise(item.getPrice()));
        nameText.setText(item.getItemName());
        // Inactive rows are drawn at half opacity but still take taps, which onRowClick answers
        // with a toast.
        layout.setAlpha(item.getCheckActive() == 0 ? 0.5f : 1f);
    }

    public void bindData(Object data) {
        SaleItem item = (SaleItem) data;
        bindItem(item);
    }
}
