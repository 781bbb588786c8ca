package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.RequestServiceHolder;

import app.order.model.SaleDocument;

import java.util.ArrayList;

/**
 * O2O request orders of one table on the tablet. Rows are numbered from 1, so the holder gets the
 * list index plus one; selectedItem is the order whose items are shown.
 */
public class IndexedAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;

    private ArrayList items;

    private Context context;

    private RequestServiceHolder.RequestActionListener listener;

    public SaleDocument selectedItem;

    public IndexedAdapter(Context context, ArrayList<SaleDocument> items, RequestServiceHolder.RequestActionListener listener) {
        this.context = context;
        // The list is stored, not copied.
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RequestServiceHolder holder = (RequestServiceHolder) viewHolder;
        holder.bind(items.get(position), position + 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return RequestServiceHolder.create(context, inflater, this, listener);
    }
}
