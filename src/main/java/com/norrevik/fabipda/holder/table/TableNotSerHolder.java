/*
 * Lists a table by display name and reports it to the listener only when its process view is
 * tapped, not the rest of the row. create inflates the layout without a parent and sets
 * match-parent width and wrap-content height. The constructor wires the process view before any
 * bind.
 */
package com.norrevik.fabipda.holder.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.table.DiningTable;

public class TableNotSerHolder extends AbstractViewHolder{

    private TableNotSerClickListener listener;
    private TextView nameView;
    private TextView processView;
    /**
     * Replaced on each bind and read at tap time, so a row bound again reports its current table;
     * before the first bind the listener receives null.
     */
    private DiningTable item;

    private void bindViews(View view){
        nameView = view.findViewById(R.id.name);
        processView = view.findViewById(R.id.process);
        processView.setOnClickListener(this::onItemClick);
    }

    private static int getLayoutId(){
        return R.layout.adapter_item_table_not_ser;
    }

    private void onItemClick(View view) {
        listener.onTableClick(item);
    }

    public interface TableNotSerClickListener {
        void onTableClick(DiningTable item);
    }

    public static TableNotSerHolder create(Context context, LayoutInflater inflater, TableNotSerClickListener listener){
        View view = inflater.inflate(getLayoutId(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        return new TableNotSerHolder(context, view, listener);
    }

    private void bindItem(DiningTable bean){
        item = bean;
        // Uses getDisplayName, not the getTableName that the table grid uses.
        nameView.setText(bean.getDisplayName());
    }

    public void bind(Object bean) {
        bindItem((DiningTable) bean);
    }

    public TableNotSerHolder(Context context, View view, TableNotSerClickListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }
}
