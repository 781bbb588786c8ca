/*
 * Lists OrderRequest entries in a RecyclerView and, through HeaderAdapter, supplies section
 * headers grouped by each entry's getTypeRequest value. The first two positions are drawn by
 * OrderHolder with the service listener, and every later position by OrderSummaryHolder with the
 * order listener. Header and row holders share one LayoutInflater, taken from the activity in the
 * constructor.
 */
package app.adapter3;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import header.HeaderAdapter;
import app.order.ui.HeaderHolder;
import app.order.ui.OrderHolder;
import app.order.ui.OrderSummaryHolder;
import app.order.model.OrderRequest;

import java.util.ArrayList;

public class MixedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HeaderAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList items;
    private OrderHolder.ServiceListener headerListener;
    private OrderSummaryHolder.OrderListener itemListener;

    public MixedListAdapter(Activity activity, ArrayList<OrderRequest> items, OrderHolder.ServiceListener headerListener, OrderSummaryHolder.OrderListener itemListener) {
        this.activity = activity;
        this.items = items;
        this.headerListener = headerListener;
        this.itemListener = itemListener;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public RecyclerView.ViewHolder createHeaderView(ViewGroup parent) {
        return HeaderHolder.create(activity, inflater);
    }

    /**
     * Items come from a raw list, so each entry is cast back to OrderRequest before its type label
     * is passed to the header holder.
     */
    @Override
    public void bindHeaderView(RecyclerView.ViewHolder holder, int position) {
        ((HeaderHolder) holder).bind(((OrderRequest) items.get(position)).getTypeRequest());
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the type label's hash made non-negative, so entries whose labels hash
        // equally share one header. Negation happens after widening to long, so a hash of
        // Integer.MIN_VALUE (-2147483648) becomes 2147483648 instead of overflowing.
        long id = ((OrderRequest) items.get(position)).getTypeRequest().hashCode();
        return id >= 0 ? id : id * -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions 0 and 1 get type 0 and all others type 1. onCreateViewHolder maps these types to
     * holders, and onBindViewHolder repeats the same cutoff of 2, so changing it here needs the
     * matching change in both.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 2) return 0;
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < 2) {
            ((OrderHolder) holder).bind(items.get(position));
        } else {
            ((OrderSummaryHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 0 ? OrderHolder.create(activity, inflater, headerListener) : OrderSummaryHolder.create(activity, inflater, itemListener);
    }
}
