/*
 * Shows one area's name in a full-width row and reports taps on that row with the area last given
 * to bind. create inflates the row layout without a parent and sets match-parent width and
 * wrap-content height itself. The constructor then finds the name view and attaches the click
 * handler. bind casts the item and stores it, so a later tap can hand that same object to the
 * listener.
 */
package com.norrevik.fabipda.holder.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.table.AreaInfo;

public class AreaItemHolder extends AbstractViewHolder{

    private AreaClickListener listener;
    private TextView nameView;
    private AreaInfo area;

    private void bindViews(View view){
        nameView = view.findViewById(R.id.name);
        getView().setOnClickListener(this::onItemClick);
    }

    private static int getLayoutId(){
        return R.layout.adapter_item_area;
    }

    private void onItemClick(View view) {
        listener.onAreaClick(area);
    }

    public interface AreaClickListener {
        void onAreaClick(AreaInfo area);
    }

    public static AreaItemHolder create(Context context, LayoutInflater inflater, AreaClickListener listener){
        // Inflating with a null parent drops the root layout's own parameters, which is why the
        // next statement sets them explicitly.
        View view = inflater.inflate(getLayoutId(), null);
        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        return new AreaItemHolder(context, view, listener);
    }

    private void bindArea(AreaInfo bean){
        area = bean;
        nameView.setText(bean.getAreaName());

    }

    public void bind(Object bean) {
        bindArea((AreaInfo) bean);
    }

    public AreaItemHolder(Context context, View view, AreaClickListener listener) {
        super(context, view);
        this.listener = listener;
        bindViews(getView());
    }
}
