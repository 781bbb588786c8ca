/*
 * Shows one table order line with its table name, quantity and the time since the sale. getView
 * inflates the row, sends taps on the action view to onItemClick and long presses on the whole row
 * to onItemLongClick. bind stores the item these callbacks pass back, so it must run before any
 * click.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.model.sale.OrderItem;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.MoneyFormat;

public class TableListHolder extends BaseHolder {
    
    private OrderItem item;
    private TableActionListener listener;
    
    private TextView noteView;
    private TextView timeView;
    private TextView quantityView;
    private TextView actionView;
    
    /**
     * startTime is subtracted from System.currentTimeMillis, so it is taken in milliseconds;
     * integer division truncates, so 125 minutes 40 seconds gives 2h : 5p.
     */
    private String formatElapsedTime(long startTime) {
        // Thirty seconds truncates to 0 minutes and falls into the one-minute case below.
        long elapsedMinutes = ((System.currentTimeMillis() - startTime) / 1000) / 60;
        long minutes = (elapsedMinutes % 60);
        long hours = (elapsedMinutes / 60);
        DebugLog.logDebug(tag, "Check time: " + hours + " : " + minutes);
        // Less than a minute is shown as one minute
        if (hours == 0 && minutes == 0) {
            return "0h : 1p";
        }
        return hours + "h : " + minutes + "p";
    }
    
    private void onItemClick(View view) {
        listener.onItemClick(item);
    }
    
    private boolean onItemLongClick(View view) {
        listener.onItemLongClick(item);
        // Returning false leaves the long press unconsumed, so other long-click handling can still
        // run.
        return false;
    }
    
    protected int getLayoutId() {
        return R.layout.adapter_list_table;
    }
    
    public void getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(getLayoutId(), null);
        noteView = view.findViewById(R.id.note);
        quantityView = view.findViewById(R.id.quantity);
        timeView = view.findViewById(R.id.time);
        actionView = view.findViewById(R.id.trado);
        
        actionView.setOnClickListener(this::onItemClick);
        setView(view);
        view.setTag(this);
        
        getView().setOnLongClickListener(this::onItemLongClick);
    }
    
    public void bindItem(OrderItem item) {
        this.item = item;
        noteView.setText(item.getTableName());
        quantityView.setText(" x" + MoneyFormat.formatPrecise(item.getQuantity()));
        timeView.setText(formatElapsedTime(item.getTranDateSale()));
    }
    
    public void bind(Object data) {
        bindItem((OrderItem) data);
    }
    
    public TableListHolder(Context context, TableActionListener listener) {
        super(context);
        this.listener = listener;
    }
    
    public interface TableActionListener {
        void onItemClick(OrderItem item);

        void onItemLongClick(OrderItem item);
    }
}
