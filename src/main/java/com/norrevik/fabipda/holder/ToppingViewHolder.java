/*
 * Renders one topping choice as a selectable tile in a RecyclerView and forwards taps to a
 * ToppingListener. The constructor gets the OutOfStockTrackBussiness instance before looking up
 * views, and both rendering and clicks ask it whether the item is out of stock. bindData renders a
 * SaleItem as unselected when its quantity is zero, and otherwise as selected with a quantity and
 * a delete button. Inactive items are dimmed. A tile tap selects only active, in-stock items,
 * while the delete button removes without those checks.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.adapter.SaleItemAdapter;
import com.norrevik.fabipda.bussiness.OutOfStockTrackBussiness;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.MoneyFormat;
import com.norrevik.fabipda.util.ToastUtils;

public class ToppingViewHolder extends AbstractViewHolder {

    private View deleteButton;

    private TextView nameView;

    private TextView priceView;

    private View layoutView;

    private TextView quantityView;

    protected LayoutInflater inflater;

    private ToppingListener listener;
    private SaleItemAdapter adapter;
    /**
     * Consulted at render and again on each tap, so a stock change between the two is seen at tap
     * time.
     */
    OutOfStockTrackBussiness outOfStockTrack;

    private void bindViews(View view) {
        deleteButton = view.findViewById(R.id.delete);
        nameView = view.findViewById(R.id.name);
        priceView = view.findViewById(R.id.price);
        layoutView = view.findViewById(R.id.layout);
        quantityView = view.findViewById(R.id.quantity);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view.setOnClickListener((v) -> onItemClick(v));
        deleteButton.setOnClickListener((v) -> onDeleteClick(v));
    }

    private static int getLayoutRes() {
        return R.layout.adapter_item_topping;
    }

    private SaleItem saleItem;

    /**
     * Checks run in order, inactive first and then out of stock. Either one shows a toast and
     * stops before onSelect.
     */
    private void onItemClick(View view) {
        if (saleItem.getActive() == 0) {
            ToastUtils.showToast(R.string.items_not_active);
            return;
        }
        if (outOfStockTrack.isOutOfStock(saleItem.getItemId())) {
            ToastUtils.showToast(R.string.out_of_stock);
            return;
        }
        this.listener.onSelect(saleItem);
    }

    private void onDeleteClick(View view){
        this.listener.onRemove(saleItem);
    }

    public static ToppingViewHolder create(Context context,
                                           LayoutInflater inflater,
                                           SaleItemAdapter adapter,
                                           ToppingListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        return new ToppingViewHolder(context, view, adapter, listener);
    }

    private void showSelected(){
        layoutView.setBackgroundResource(R.drawable.border_topping_select);
        nameView.setTextColor(resources.getColor(R.color.white));
        priceView.setTextColor(resources.getColor(R.color.white));
        quantityView.setTextColor(resources.getColor(R.color.white));
    }

    private void showUnselected(){
        quantityView.setTextColor(resources.getColor(R.color.text_36));
        nameView.setTextColor(resources.getColor(R.color.text_36));
        priceView.setTextColor(resources.getColor(R.color.text_36));
        layoutView.setBackgroundResource(R.drawable.border_topping_unselect);
    }

    /**
     * At quantity zero the tile uses the unselected style, the delete button is hidden, and the
     * quantity is INVISIBLE so it keeps its space; the price shows the unit price. Otherwise the
     * quantity appears in parentheses, the delete button shows, the selected style applies, and
     * the price shows the line amount.
     */
    private void renderItem(SaleItem saleItem) {
        this.saleItem = saleItem;
        nameView.setText(saleItem.getName());
        if (this.saleItem.getQuantity() == 0) {
            showUnselected();
            deleteButton.setVisibility(View.GONE);
            quantityView.setVisibility(View.INVISIBLE);
            quantityView.setText("");
            if (!outOfStockTrack.isOutOfStock(saleItem.getItemId())) {
                priceView.setText(MoneyFormat.formatShort(this.saleItem.getPrice()));
            } else {
                // An unselected out-of-stock item shows only the out-of-stock label where the
                // price would be.
                priceView.setText(resources.getString(R.string.out_of_stock));
            }
        } else {
            quantityView.setVisibility(View.VISIBLE);
            quantityView.setText("(" + MoneyFormat.formatPlain(this.saleItem.getQuantity()) + ") ");
            deleteButton.setVisibility(View.VISIBLE);
            showSelected();
            if (!outOfStockTrack.isOutOfStock(saleItem.getItemId())) {
                priceView.setText(MoneyFormat.formatShort(this.saleItem.getAmount()));
            } else {
                // A selected out-of-stock item keeps its amount after the label.
                priceView.setText(resources.getString(R.string.out_of_stock) + "- " + MoneyFormat.formatShort(this.saleItem.getAmount()));
            }
        }
        // Inactive items stay visible at half opacity. Active ones reset to full opacity, which
        // matters when a view that last showed an inactive item is rebound.
        if (saleItem.getActive() == 0) {
            layoutView.setAlpha(0.5f);
        } else {
            layoutView.setAlpha(1f);
        }
    }

    public void bindData(Object object) {
        SaleItem saleItem = (SaleItem) object;
        renderItem(saleItem);
    }

    public ToppingViewHolder(Context context, View view, SaleItemAdapter adapter, ToppingListener listener) {
        super(context, view);
        this.outOfStockTrack = OutOfStockTrackBussiness.getInstance(context);
        this.listener = listener;
        this.adapter = adapter;
        bindViews(getView());
    }

    public interface ToppingListener {
        void onSelect(SaleItem saleItem);
        void onRemove(SaleItem saleItem);
    }
}
