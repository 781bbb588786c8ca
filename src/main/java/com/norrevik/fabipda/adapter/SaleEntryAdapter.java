/*
 * Binds OrderItem entries to KdsNotifyHolder rows in list order, all sharing one
 * KdsNotifyListener. The typed list lets onBindViewHolder pass each OrderItem without a cast.
 * Since the list is the caller's own, changes to it show only after the caller notifies the
 * adapter.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.KdsNotifyHolder;
import com.norrevik.fabipda.model.sale.OrderItem;

import java.util.ArrayList;

/**
 * Lists the kitchen notices, one KdsNotifyHolder row each. The caller's list is held by reference.
 */
public class SaleEntryAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * This is the same object the caller fills, and it is never replaced after construction.
     */
    private ArrayList<OrderItem> items;
    private LayoutInflater inflater;
    private KdsNotifyHolder.KdsNotifyListener listener;

    public SaleEntryAdapter(Context context, ArrayList<OrderItem> items, KdsNotifyHolder.KdsNotifyListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is ignored, so every row uses the same holder.
        return KdsNotifyHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((KdsNotifyHolder) holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
