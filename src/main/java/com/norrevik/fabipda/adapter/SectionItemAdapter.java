/*
 * Binds category entries from the caller's list to CategoryHolder rows. Each holder receives this
 * adapter, so it can reach selectedItem while binding to decide the highlight. Changing
 * selectedItem alone redraws nothing until the adapter is notified.
 */
package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.CategoryHolder;
import com.norrevik.fabipda.model.item.DmSectionItemType;

import java.util.ArrayList;

/**
 * Category chips of the item grid, using the caller's list by reference. The row whose id matches
 * selectedItem is highlighted.
 */
public class SectionItemAdapter extends RecyclerView.Adapter {
    /**
     * Public and not tied to any notify call: set it first, then notify so the rows re-bind with
     * the new highlight.
     */
    public DmSectionItemType selectedItem;
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private CategoryHolder.CategoryListener listener;

    public SectionItemAdapter(Context context, ArrayList items, CategoryHolder.CategoryListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CategoryHolder.create(context, inflater, this, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CategoryHolder) holder).bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // Gives one chip per list entry, so an empty list shows no chips.
        return items.size();
    }
}
