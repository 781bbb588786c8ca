/*
 * Presents sale detail items in a RecyclerView using RequestOrderItemHolder rows. The holders
 * share the context, one inflater and the item listener, and bind receives the DmSaleDetail stored
 * at each position.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.RequestOrderItemHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import java.util.ArrayList;

public class SaleDetailItemAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;

    private RequestOrderItemHolder.ItemListener listener;

    public SaleDetailItemAdapter(Context context, ArrayList<DmSaleDetail> items, RequestOrderItemHolder.ItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType plays no part; every row gets the same holder kind.
        return RequestOrderItemHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RequestOrderItemHolder)holder).bind(items.get(position));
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
        // Because the type equals the position, recycled holders only come back to their own
        // position.
        return position;
    }
}
