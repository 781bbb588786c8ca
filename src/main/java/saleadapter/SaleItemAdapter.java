package saleadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.sale.HistorySaleOfflineHolder;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

/**
 * Shows each SaleOrder in a HistorySaleOfflineHolder. The list is stored by reference, so changes to it
 * must be followed by a notify call.
 */
public class SaleItemAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private HistorySaleOfflineHolder.SaleClickListener listener;

    public SaleItemAdapter(Context context,
            ArrayList<SaleOrder> items,
            HistorySaleOfflineHolder.SaleClickListener closeDetailListener) {
        this.context = context;
        this.items = items;
        this.listener = closeDetailListener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** Redraws every row after the list was changed in place. */
    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the id, so an item's id changes when items are inserted or
        // removed before it.
        return i;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        HistorySaleOfflineHolder drawerHolderNew = (HistorySaleOfflineHolder) viewHolder;
        // items is a raw ArrayList, so any element that is not a SaleOrder makes this cast throw
        // ClassCastException.
        SaleOrder s =(SaleOrder)items.get(i);
        drawerHolderNew.bind(s);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Every view type gets the same holder; the parent and the view type are ignored.
        return HistorySaleOfflineHolder.create(context, inflater, listener);
    }

}
