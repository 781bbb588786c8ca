/*
 * Shows one OrderByNameHolder row per OrderItem in the caller's list, each row holding the nested
 * notices for that item. The merging by item is done before the list arrives here; the adapter
 * only maps each position to an entry. The caller must notify it after changing the list.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.OrderByNameHolder;
import com.norrevik.fabipda.model.sale.OrderItem;

import java.util.ArrayList;

/**
 * Lists the kitchen notices merged by item: one OrderByNameHolder row per item, with a nested row
 * per notice. The caller's list is held by reference.
 */
public class SaleSummaryAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<OrderItem> items;
    private LayoutInflater inflater;
    private OrderByNameHolder.OrderByNameListener listener;

    public SaleSummaryAdapter(Context context, ArrayList<OrderItem> items, OrderByNameHolder.OrderByNameListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is one holder type for all rows, because viewType is ignored.
        return OrderByNameHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OrderByNameHolder) holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // One row per merged entry, so the count is the number of list entries, not the number of
        // notices.
        return items.size();
    }
}
