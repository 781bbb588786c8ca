/*
 * Feeds menu items into UpSizeBuffetViewHolder cards. Each holder gets the sale id and up-size
 * listener at creation, and the item, plus the sale when known, at binding.
 */
package com.norrevik.fabipda.adapter.item;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.UpSizeBuffetViewHolder;

import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

/**
 * Shows menu items as up-size buffet cards. Cards are bound against the SaleOrder when one was given.
 */
public class SaleCardAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ArrayList items;
    private LayoutInflater inflater;
    private UpSizeBuffetViewHolder.OnUpSizeListener listener;
    private String saleId;

    private SaleOrder sale;

    /**
     * sale must be non-null, because its getSourceDeli value becomes the sale id for each card.
     */
    public SaleCardAdapter(Activity activity, ArrayList<MenuItem2> items, SaleOrder sale) {
        this.activity = activity;
        this.items = items;
        this.sale = sale;
        this.saleId = sale.getSourceDeli();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * sale stays null here, so cards bind through bindData without a sale.
     */
    public SaleCardAdapter(Activity activity, ArrayList<MenuItem2> items, String saleId) {
        this.activity = activity;
        this.items = items;
        this.saleId = saleId;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Read only in onCreateViewHolder, so cards already created keep the listener they were given.
     */
    public void setListener(UpSizeBuffetViewHolder.OnUpSizeListener  listener) {
        this.listener = listener;
    }

    /**
     * Re-binds every row from the current items list and sale.
     */
    public void refresh() {
        notifyDataSetChanged();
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
        // Each position gets its own view type, so a card is never recycled into another position.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UpSizeBuffetViewHolder upSizeBuffetViewHolder = (UpSizeBuffetViewHolder) holder;
        if (sale != null) {
            upSizeBuffetViewHolder.bindDataWithSale(items.get(position), sale);
        } else {
            upSizeBuffetViewHolder.bindData(items.get(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return UpSizeBuffetViewHolder.create(activity, inflater, saleId, listener);
    }
}
