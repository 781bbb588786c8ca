/*
 * Lists a dining table by name in a full-width row built from the same layout the area rows use,
 * and reports taps on the row with the table from the latest bind. create inflates without a
 * parent and sets match-parent width and wrap-content height. The constructor looks up the views
 * and wires the click before any bind.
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

public class NameValueHolder extends AbstractViewHolder{

    private NameValueClickListener listener;
    private TextView nameView;
    private TextView valueView;
    /**
     * Replaced on each bind. The click handler reads it at tap time, so a row bound again reports
     * its current table.
     */
    private DiningTable item;

    private void bindViews(View view){
        nameView = view.findViewById(R.id.name);
        valueView = view.findViewById(R.id.value);
        getView().setOnClickListener(this::onItemClick);
    }

    private static int getLayoutId(){
        // Shares adapter_item_area with AreaItemHolder, so that layout must contain the name id
        // that bindItem writes to.
        return R.layout.adapter_item_area;
    }

    private void onItemClick(View view) {
        listener.onNameValueClick(item);
    }

    public interface NameValueClickListener {
        void onNameValueClick(DiningTable item);
    }

    public static NameValueHolder create(Context context, LayoutInflater inflater, NameValueClickListener listener){
        View view = inflater.inflate(getLayoutId(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        return new NameValueHolder(context, view, listener);
    }

    private void bindItem(DiningTable bean){
        item = bean;
        nameView.setText(bean.getTableName());

    }

    public void bind(Object bean) {
        bindItem((DiningTable) bean);
    }

    public NameValueHolder(Context context, View view, NameValueClickListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }
}
