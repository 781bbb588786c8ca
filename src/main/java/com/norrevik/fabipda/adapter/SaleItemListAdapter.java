/*
 * Feeds a ListView of sale cart lines, each a DmSaleDetail drawn by a SaleCartItemHolder, followed
 * by one footer view set through setFooter. Each holder is built with the sale controller, the
 * detail tracker and a change listener, and it lives in the row view's tag. A recycled row is
 * therefore rebound, not rebuilt. Item rows and the footer carry different view types, so the
 * ListView never offers the footer as a row to reuse.
 */
package com.norrevik.fabipda.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norrevik.fabipda.activities.BaseActivity;
import com.norrevik.fabipda.bussiness.SaleBussiness;
import com.norrevik.fabipda.bussiness.SaleDetailTracker;
import com.norrevik.fabipda.holder.sale.SaleCartItemHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;
import com.norrevik.fabipda.util.DebugLog;

import java.util.ArrayList;

public class SaleItemListAdapter extends BaseAdapter {
    private static final String TAG = "r";
    
    private ArrayList items;
    private Activity activity;

    private LayoutInflater inflater;

    private SaleBussiness controller;

    private SaleDetailTracker saleService;
    private SaleCartItemHolder.ChangeListener holderFactory;

    private View footerView;

    public void setFooter(View footerView){
        this.footerView = footerView;
    }

    public SaleItemListAdapter(BaseActivity activity, ArrayList<DmSaleDetail> items, SaleBussiness controller,
                               SaleDetailTracker saleService, SaleCartItemHolder.ChangeListener holderFactory) {
        this.activity = activity;
        this.items = items;
        this.controller = controller;
        this.saleService = saleService;
        this.holderFactory = holderFactory;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // One extra row for the footer view when the list is not empty.
    @Override
    public int getCount() {
        // An empty list gives 0 rows, so the footer is hidden; three items give 4 rows, and index
        // 3 is the footer.
        if(items.size() > 0) {
            return items.size() + 1;
        }else{
            return items.size();
        }
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int pos) {
        // 0 for item rows, 1 for the footer index; these are the only two types returned, while
        // getViewTypeCount reports 5.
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
        // The footer is returned whatever convertView was passed; if setFooter was never called,
        // this returns null.
        if (position >= items.size()) {
            return footerView;
        }

        SaleCartItemHolder itemHolder;

        DebugLog.logDebug(TAG, "Position " +position + " " + items.size());


        if (view == null) {
            itemHolder = new SaleCartItemHolder(activity, controller, saleService, holderFactory);
            itemHolder.createItemView(position, view, parent, inflater);
            itemHolder.setAdapter(this);

            view = itemHolder.getView();
        } else {
            // A recycled view here is always an item row of type 0, and its tag holds the holder
            // set up when the row was created.
            itemHolder = (SaleCartItemHolder) view.getTag();
        }

        // Binding runs on both paths so a reused row shows this position's line.
        itemHolder.bind(items.get(position));

        return view;
    }
}
