/*
 * Lists sale details in a RecyclerView through SplitOrderViewHolder rows. Every holder is built
 * from the context, one shared inflater and the split-order listener, and bindData gets the
 * DmSaleDetail at that row.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.SplitOrderViewHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import java.util.ArrayList;

public class SaleDetailHeaderAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;

    private LayoutInflater inflater;

    private SplitOrderViewHolder.SplitOrderListener listener;

    public SaleDetailHeaderAdapter(Context context, ArrayList<DmSaleDetail> items, SplitOrderViewHolder.SplitOrderListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One holder kind serves every view type.
        return SplitOrderViewHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SplitOrderViewHolder)holder).bindData(items.get(position));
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
        // Every position counts as a distinct view type, so RecyclerView won't move a holder
        // between positions.
        return position;
    }
}
