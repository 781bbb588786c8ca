package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norrevik.fabipda.holder.ContextMenuHolder;
import com.norrevik.fabipda.model.MenuItem2;

import java.util.ArrayList;

/**
 * List adapter of MenuItem2 rows for the context menu dialog and the overflow popup. Each row is
 * a ContextMenuHolder kept in the row view's tag.
 */
public class ItemAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private ArrayList items = new ArrayList();

    public ItemAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list, so items added to it later show after notifyDataSetChanged.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((MenuItem2) items.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContextMenuHolder holder;
        if (convertView == null) {
            holder = new ContextMenuHolder(context);
            holder.getView(position, null, parent, inflater);
            convertView = holder.getView();
        } else {
            holder = (ContextMenuHolder) convertView.getTag();
        }
        holder.bind(items.get(position));
        return convertView;
    }
}
