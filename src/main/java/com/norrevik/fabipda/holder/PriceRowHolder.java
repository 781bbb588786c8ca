/*
 * Inflates a two-column row and fills it with a label and a value. getView, or createView, which
 * only delegates to it, must run first, since both setters write into the views it looks up;
 * setPriceRow formats a number as currency while setTextRow shows the string unchanged.
 */
package com.norrevik.fabipda.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.util.MoneyFormat;

public class PriceRowHolder extends BaseHolder {
    
    private TextView nameView;
    private TextView priceView;
    
    protected int getLayoutId() {
        return R.layout.adapter_row_price;
    }
    
    public void getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        // Inflates a new view on every call; convertView is not reused.
        View view = inflater.inflate(getLayoutId(), null);
        nameView = view.findViewById(R.id.name);
        priceView = view.findViewById(R.id.price);
        setView(view);
        view.setTag(this);
    }

    public void createView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
        getView(position, convertView, parent, inflater);
    }
    
    public void setPriceRow(String label, double value) {
        nameView.setText(label);
        priceView.setText(MoneyFormat.formatCurrency(value));
    }
    
    public void setTextRow(String label, String value) {
        nameView.setText(label);
        priceView.setText(value);
    }
    
    public PriceRowHolder(Context context) {
        super(context);
    }
}
