/*
 * Binds each entry of the caller's coupon list to a DiscountViewHolder that is given the shared
 * listener. Entries are passed on as plain Objects, so their type is left to bindData. There is no
 * refresh method, so callers must notify the adapter themselves after changing the list.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.DiscountViewHolder;

import java.util.ArrayList;

/**
 * Coupon rows (DiscountViewHolder) over the caller's list, used by reference; a tap reports the
 * coupon to the listener.
 */
public class PromotionAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private DiscountViewHolder.DiscountListener listener;

    public PromotionAdapter(Context context, ArrayList items, DiscountViewHolder.DiscountListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return DiscountViewHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DiscountViewHolder) holder).bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list on each layout pass. Changing the list without a
        // notify call leaves the rows out of step with it.
        return items.size();
    }
}
