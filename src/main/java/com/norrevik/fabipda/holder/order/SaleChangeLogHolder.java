/*
 * Shows one entry of a sale's change log and picks its layout by the kind of action. Print and
 * reprint entries hide the item list and show a view-detail button. Sale-change entries show a
 * reprint-request button and rebuild a list of SaleChangeDetailHolder child rows, one per detail
 * in the change data. Any other entry hides the button, its divider line and the list. The button
 * reports the bound SaleChange to onSaleClicked, and child rows report their detail together with
 * that sale to onSubItemClicked.
 */
package com.norrevik.fabipda.holder.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.holder.SaleChangeDetailHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.model.sale.SaleChange;

import java.util.ArrayList;

public class SaleChangeLogHolder extends AbstractViewHolder {
    private TextView viewDetailButton;
    private LinearLayout itemContainer;
    private SaleChange sale;
    private View detailLine;
    private ArrayList subItems = new ArrayList();
    private SaleChangeLogListener listener;
    protected LayoutInflater inflater;
    /**
     * The lambda reads the sale and listener fields when a child is clicked, so the child passes
     * the currently bound sale along with its own detail.
     */
    SaleChangeDetailHolder.DetailClickListener subListener = action -> listener.onSubItemClicked(sale, action);

    private void bindViews(View parent) {
        itemContainer = (LinearLayout) parent.findViewById(R.id.item);
        viewDetailButton = (TextView) parent.findViewById(R.id.view_detail);
        detailLine = parent.findViewById(R.id.line_detail);
        // The button reports the sale in every branch; only its label changes between print
        // entries and sale-change entries.
        viewDetailButton.setOnClickListener(this::onViewDetailClick);
    }

    public static SaleChangeLogHolder create(Context context, LayoutInflater inflater, SaleChangeLogListener listener) {
        ViewGroup parent = null;
        View view = inflater.inflate(getLayoutId(), parent);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
        return new SaleChangeLogHolder(context, view, listener);
    }

    private static int getLayoutId() {
        return R.layout.adapter_sale_change_log_item;
    }

    public SaleChangeLogHolder(Context context, View v, SaleChangeLogListener listener) {
        super(context, v);
        this.listener = listener;
        bindViews(getView());
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void onViewDetailClick(View v) {
        listener.onSaleClicked(sale);
    }

    private void bindSale(SaleChange sale) {
        this.sale = sale;
        // The change data is read only in the sale-change branch.
        SaleOrder changeData = sale.getChangeData();
        // Print and reprint are checked first, so an entry that also counts as a sale change gets
        // the print layout.
        if (this.sale.isPrintAction() || this.sale.isReprintAction()) {
            itemContainer.setVisibility(View.GONE);
            // Label and visibility are set in every branch because a reused row may still hold the
            // previous entry's state.
            viewDetailButton.setText(R.string.xem_chi_tiet);
            viewDetailButton.setVisibility(View.VISIBLE);
            detailLine.setVisibility(View.VISIBLE);
        } else if (this.sale.isSaleChange()) {
            viewDetailButton.setText(R.string.in_lai_phieu_yeu_cau);
            viewDetailButton.setVisibility(View.VISIBLE);
            detailLine.setVisibility(View.VISIBLE);
            itemContainer.setVisibility(View.VISIBLE);
            // The list and the container are emptied before refilling, so rebinding a reused row
            // does not stack child rows from an earlier sale.
            subItems.clear();
            subItems.addAll(changeData.getSaleDetailsList());
            itemContainer.removeAllViews();
            for (int i = 0; i < subItems.size(); i++) {
                // A new child holder is built for each detail on every bind; each one creates its
                // view, gets its data and is then added to the container.
                SaleChangeDetailHolder holder = new SaleChangeDetailHolder(context, subListener);
                holder.createItemView(i, null, null, inflater);
                holder.setData(subItems.get(i));
                itemContainer.addView(holder.getView());
            }
        } else {
            // The container is only hidden here, not emptied, so old child views stay inside until
            // the next sale-change bind.
            viewDetailButton.setVisibility(View.GONE);
            detailLine.setVisibility(View.GONE);
            itemContainer.setVisibility(View.GONE);
        }
    }

    public void bind(Object object) {
        bindSale((SaleChange) object);
    }

    public interface SaleChangeLogListener {
        void onSaleClicked(SaleChange sale);

        void onSubItemClicked(SaleChange sale, DmSaleDetail action);
    }
}
