/*
 * Renders one group of sale details that share an item type: the type name as a header and, under
 * it, one child row per detail built with ReturnItemTypeHolder. Tapping the header reports the
 * whole SaleOrder through OrderByItemTypeListener, while the child rows forward their own actions
 * to the same listener. Child rows are rebuilt from scratch on every bind, so their number follows
 * the group's current detail list.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

public class OrderByItemTypeHolder extends AbstractViewHolder {

    private TextView itemTypeView;
    private LinearLayout itemsContainer;
    /**
     * Working copy of the group's details, cleared and refilled on each bind.
     */
    private ArrayList<DmSaleDetail> items = new ArrayList<>();

    public interface OrderByItemTypeListener {

        void onGroupSelect(SaleOrder group);

        void onDetailSelect(DmSaleDetail detail);

        void onDetailLongSelect(DmSaleDetail detail);

    }

    private OrderByItemTypeListener listener;
    private SaleOrder group;
    protected LayoutInflater inflater;

    private void bindViews(View rootView) {

        itemTypeView = (TextView) rootView.findViewById(R.id.item_type);

        itemsContainer = (LinearLayout) rootView.findViewById(R.id.list_item);

        getView().setOnClickListener(view -> onGroupClick(view));
    }

    private static int getLayoutRes() {
        return R.layout.adapter_list_order_by_item_type;

    }

    /**
     * Reports the group last bound; before the first bind the field is still null.
     */
    private void onGroupClick(View view) {
        listener.onGroupSelect(group);
    }

    public static OrderByItemTypeHolder create(Context context, LayoutInflater inflater, OrderByItemTypeListener listener) {
        View view = inflater.inflate(getLayoutRes(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        ));
        return new OrderByItemTypeHolder(context, view, listener);
    }

    private void bindGroup(SaleOrder group) {
        this.group = group;


        itemTypeView.setText(this.group.getItemTypeName());
        items.clear();
        items.addAll(this.group.getSaleDetailsList());
        // Old child rows are removed before new ones are added; without this a recycled holder
        // would keep the rows of the group it showed before.
        itemsContainer.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
          ReturnItemTypeHolder holder = new ReturnItemTypeHolder(context, new ReturnItemTypeHolder.ReturnItemTypeListener() {
                @Override
                public void onSelect(DmSaleDetail detail) {
                    listener.onDetailLongSelect(detail);
                }

                @Override
                public void onLongSelect(DmSaleDetail detail) {
                    listener.onDetailSelect(detail);
                }
            });
            // createItemView must precede bind, because it inflates the child layout and looks up
            // the views that bind writes to; the child is then added to the container through its
            // root view.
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

    public OrderByItemTypeHolder(Context context, View view, OrderByItemTypeListener listener) {
        super(context, view);
        this.listener = listener;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        bindViews(getView());
    }

}
