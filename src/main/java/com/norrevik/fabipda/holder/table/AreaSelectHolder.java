/*
 * Renders an area as a selectable item whose look depends on the area held in the adapter's
 * selected field. The adapter is read at every bind rather than copied, so the highlight moves
 * only when rows are bound again after the adapter's selection changes. A tap only reports the
 * bound area to the listener and does not change the selection itself. create inflates the layout
 * without a parent and sets no layout parameters.
 */
package com.norrevik.fabipda.holder.table;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;
import com.norrevik.fabipda.model.table.AreaInfo;

import adapter.ContextTableAdapter;

public class AreaSelectHolder extends AbstractViewHolder{
    private ContextTableAdapter adapter;
    private AreaSelectListener listener;
    private TextView nameView;
    private AreaInfo area;

    public interface AreaSelectListener {
        void onAreaClick(AreaInfo area);
    }

    public AreaSelectHolder(Context context, View view, ContextTableAdapter adapter, AreaSelectListener listener) {
        super(context, view);
        this.listener = listener;
        this.adapter = adapter;
        bindViews(getView());
    }

    private void bindViews(View view){
        nameView = view.findViewById(R.id.area);
        view.setOnClickListener(this::onItemClick);
    }

    private static int getLayoutId(){
        return R.layout.adapter_area_item;
    }

    private void onItemClick(View view) {
        listener.onAreaClick(area);
    }

    public static AreaSelectHolder create(Context context, LayoutInflater inflater, ContextTableAdapter adapter, AreaSelectListener listener){
        View view = inflater.inflate(getLayoutId(), null);

        return new AreaSelectHolder(context, view, adapter, listener);
    }


    private void markUnselected(){
        nameView.setTextColor(resources.getColor(R.color.text_36));
        nameView.setBackgroundResource(R.drawable.border_item_unselect);
    }

    /**
     * Selected uses the select border with white text and unselected uses the unselect border with
     * the text_36 color. Both set background and color, so a view bound again keeps nothing from
     * its previous state.
     */
    private void markSelected(){
        nameView.setBackgroundResource(R.drawable.border_item_select);
        nameView.setTextColor(resources.getColor(R.color.white));
    }

    private void bindArea(AreaInfo area){
        this.area = area;
        nameView.setText(area.getAreaName());
        AreaInfo selected = adapter.selected;
        // Areas match by id through equals, so two distinct AreaInfo objects with the same id both
        // count as selected.
        if (this.area != null && this.area.getAreaId().equals(selected.getAreaId())) {
            markSelected();
        } else {
            markUnselected();
        }

    }

    public void bind(Object bean) {
        bindArea((AreaInfo) bean);
    }
}
