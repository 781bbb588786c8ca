/*
 * Shows one OrderByTableHolder row per SaleOrder group in the caller's list. Each holder is bound
 * to a whole group and lays out that group's details itself. The adapter only maps positions to
 * groups; ordering and grouping come from whoever builds the list, and any change needs a notify
 * call from the caller.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.OrderByTableHolder;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

/**
 * Lists the kitchen notices grouped by table: one OrderByTableHolder row per table, with a nested
 * row per sale detail. The caller's list is held by reference.
 */
public class SaleGroupAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<SaleOrder> groups;
    private LayoutInflater inflater;
    private OrderByTableHolder.OrderByTableListener listener;

    public SaleGroupAdapter(Context context, ArrayList<SaleOrder> groups, OrderByTableHolder.OrderByTableListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is unused, so all rows share one holder type.
        return OrderByTableHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OrderByTableHolder) holder).bind(groups.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts groups, not details. For example, three tables holding ten details in all give
        // three rows.
        return groups.size();
    }
}
