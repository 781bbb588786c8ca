/*
 * Turns a list of DmSaleDetail into DoneItemHolder rows, each wired to the one DoneItemListener
 * given at construction. It keeps no state beyond the list and the listener, and offers no
 * refresh. Whoever edits the list must call a notify method on the adapter.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.DoneItemHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import java.util.ArrayList;

/**
 * Sale details as done-confirmation rows, using the caller's list by reference.
 */
public class SaleDetailAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private DoneItemHolder.DoneItemListener listener;

    public SaleDetailAdapter(Context context, ArrayList<DmSaleDetail> items, DoneItemHolder.DoneItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return DoneItemHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((DoneItemHolder) holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // The list must not be null, because its size is read on every layout pass. An empty list
        // simply shows no rows.
        return items.size();
    }
}
