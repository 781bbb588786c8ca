/*
 * Feeds a ListView of sale lines through SaleListItemHolder rows, with a footer view always
 * appended as the last row. Each holder gets the activity, the action listener and this adapter,
 * and is kept in the row view's tag. Recycled rows are rebound to the item at their new position.
 */
package com.norrevik.fabipda.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.holder.sale.SaleListItemHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

public class SaleListAdapter extends BaseAdapter {
    private static final String TAG = "t";

    private ArrayList items;
    private Activity activity;

    private LayoutInflater inflater;

    private SaleListItemHolder.ItemActionListener listener;

    private View footerView;

    public void setFooter(View footerView){
        this.footerView = footerView;
    }

    public SaleListAdapter(BaseActivity activity, ArrayList<DmSaleDetail> items, SaleListItemHolder.ItemActionListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // One extra row for the footer view.
    @Override
    public int getCount() {
        // The footer is always counted, so an empty list still has one row, the footer; two items
        // give 3 rows.
        return items.size()+1;
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public int getItemViewType(int pos) {
        // The footer index gets type 1, which keeps it out of the item-row recycling, so any
        // convertView that reaches getView below is an item row.
        if (pos < items.size())
            return 0;
        else
            return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (position >= items.size()) {
            DebugLog.logDebug(TAG,"Return footer");
            return footerView;
        }

        SaleListItemHolder itemHolder;

        DebugLog.logDebug(TAG, "Position " +position + " " + items.size());

        if (view == null) {
            itemHolder = new SaleListItemHolder(activity, listener);
            itemHolder.setAdapter(this);
            itemHolder.createItemView(position, view, parent, inflater);

            view = itemHolder.getView();
        } else {
            // A reused row's tag carries the holder created for it.
            itemHolder = (SaleListItemHolder) view.getTag();
        }

        // Rebinding on both paths makes a recycled row show the item now at this position.
        itemHolder.bind(items.get(position));

        return view;
    }
}
