/*
 * Lists order items in a RecyclerView as KdsRequestViewHolder rows. Each holder gets the context,
 * a shared inflater and the request listener, and bindData receives the item at its position.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.KdsRequestViewHolder;
import com.norrevik.fabipda.model.sale.OrderItem;

import java.util.ArrayList;

public class SaleAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;

    private LayoutInflater inflater;

    private KdsRequestViewHolder.KdsRequestListener listener;

    public SaleAdapter(Context context, ArrayList<OrderItem> items, KdsRequestViewHolder.KdsRequestListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The same holder kind is built for every viewType.
        return KdsRequestViewHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((KdsRequestViewHolder)holder).bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView only recycles a holder back into the
        // position it was made for.
        return position;
    }
}
