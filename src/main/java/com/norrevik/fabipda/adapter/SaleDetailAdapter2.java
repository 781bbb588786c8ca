/*
 * Shows sale detail lines in a RecyclerView as SaleDetailHolder rows. The holders share one
 * inflater and the detail listener, and bind hands each one the DmSaleDetail at its position.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.SaleDetailHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import java.util.ArrayList;

public class SaleDetailAdapter2 extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;

    private SaleDetailHolder.SaleDetailListener listener;

    public SaleDetailAdapter2(Context context, ArrayList<DmSaleDetail> items, SaleDetailHolder.SaleDetailListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Ignores viewType and builds the same holder for any row.
        return SaleDetailHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SaleDetailHolder)holder).bind(items.get(position));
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
        // The position is used as the view type, so a holder is only reused at the position that
        // created it.
        return position;
    }
}
