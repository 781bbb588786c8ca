/*
 * Shows one order group for a table: the table name (hidden when empty), the employee, a fixed
 * localized label in the time slot, and one ReturnOrderHolder row per sale detail. A tap on the
 * root reports the SaleOrder through OrderByTableListener, and the child rows forward their own
 * actions to the same listener. Children are rebuilt on every bind.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.app.App;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

public class OrderByTableHolder extends AbstractViewHolder {

    private TextView tableNameView;
    private TextView userView;
    private TextView timeView;

    private LinearLayout itemsContainer;
    /**
     * Copy of the group's details, cleared and refilled on each bind.
     */
    private ArrayList<DmSaleDetail> items = new ArrayList<>();

    public interface OrderByTableListener {

        void onGroupSelect(SaleOrder group);

        void onDetailSelect(DmSaleDetail detail);

        void onDetailLongSelect(DmSaleDetail detail);

    }

    private OrderByTableListener listener;
    private SaleOrder group;
    protected LayoutInflater inflater;

    private void bindViews(View rootView) {

        tableNameView = (TextView) rootView.findViewById(R.id.table_name);
        userView = (TextView) rootView.findViewById(R.id.user);
        timeView = (TextView) rootView.findViewById(R.id.time);

        itemsContainer = (LinearLayout) rootView.findViewById(R.id.list_item);

        getView().setOnClickListener(view -> onGroupClick(view));
    }

    private static int getLayoutRes() {
        return R.layout.adapter_list_order_by_table;

    }

    /**
     * Reports the group last bound; before any bind it is null.
     */
    private void onGroupClick(View view) {
        listener.onGroupSelect(group);
    }

    public static OrderByTableHolder create(Context context, LayoutInflater inflater, OrderByTableListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        return new OrderByTableHolder(context, view, listener);
    }

    private void bindGroup(SaleOrder group) {
        this.group = group;

        // A null or empty table name hides the view instead of leaving a blank line.
        if (!TextUtils.isEmpty(group.getTableName())) {
            tableNameView.setVisibility(View.VISIBLE);
            tableNameView.setText(this.group.getTableName());
        } else {
            tableNameView.setVisibility(View.GONE);
        }
        userView.setText(this.group.getEmployeeName());
        // The time view shows a resource string, not a time taken from the group.
        timeView.setText(App.getInstance().getResourceText(R.string.tn));

        items.clear();
        items.addAll(this.group.getSaleDetailsList());
        // Removing the old children first keeps a recycled holder from showing the rows of a
        // previous group.
        itemsContainer.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
          ReturnOrderHolder holder = new ReturnOrderHolder(context, new ReturnOrderHolder.ReturnOrderListener() {
                @Override
                public void onSelect(DmSaleDetail detail) {
                    listener.onDetailLongSelect(detail);
                }

                @Override
                public void onLongSelect(DmSaleDetail detail) {
                    listener.onDetailSelect(detail);
                }
            });
            // Inflating and wiring the child must come before its bind, which writes into the
            // views found here.
            holder.createItemView(i, null, null, inflater);
            holder.bind(items.get(i));
            itemsContainer.addView(holder.getView());

        }
    }

    /**
     * data must be a SaleOrder; any other type throws ClassCastException.
     */
    public void bind(Object data) {
        bindGroup((SaleOrder) data);
    }

    public OrderByTableHolder(Context context, View view, OrderByTableListener listener) {
        super(context, view);
        this.listener = listener;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bindViews(getView());
    }

}
