package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.OrderByItemTypeHolder;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

/**
 * Lists the kitchen notices grouped by sale: one OrderByItemTypeHolder row per sale, with a nested
 * row per sale detail that shows its table. The caller's list is held by reference.
 */
public class SaleRowAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<SaleOrder> groups;
    private LayoutInflater inflater;
    private OrderByItemTypeHolder.OrderByItemTypeListener listener;

    public SaleRowAdapter(Context context, ArrayList<SaleOrder> groups, OrderByItemTypeHolder.OrderByItemTypeListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return OrderByItemTypeHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((OrderByItemTypeHolder) holder).bind(groups.get(position));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
