/*
 * Adapter for DmSaleDetail rows with sticky headers. The StickyHeaderAdapter methods create and
 * bind SaleChangeHeaderHolder views from the same item at each position. The regular RecyclerView
 * methods use ChangeLogHolder with the listener. All methods index the one shared items list, so
 * every position must be valid there.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.order.ChangeLogHolder;
import com.norrevik.fabipda.holder.order.SaleChangeHeaderHolder;
import com.norrevik.fabipda.model.sale.DmSaleDetail;

import stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;

public class SaleDetailAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter {
    private final Activity activity;
    private final ChangeLogHolder.ChangeLogListener listener;
    private final ArrayList<DmSaleDetail> items;
    private final LayoutInflater inflater;


    public SaleDetailAdapter(Activity activity, ArrayList<DmSaleDetail> items, ChangeLogHolder.ChangeLogListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The header holder does not depend on the parent or the position; binding happens later
        // in onBindHeaderViewHolder.
        return SaleChangeHeaderHolder.create(activity, inflater);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SaleChangeHeaderHolder) holder).bind(items.get(position));
    }

    @Override
    public long getHeaderId(int position) {
        // The header id is the absolute value of the item's hashCode, widened to long first, so
        // -42 becomes 42 and Integer.MIN_VALUE becomes 2147483648 without overflow; items with
        // equal hash codes get equal ids.
        long l = items.get(position).hashCode();
        return l < 0 ? l * -1 : l;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Position-based ids change whenever rows are inserted or moved.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // One view type per position, so holders are only recycled for the same row.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ChangeLogHolder) holder).bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored and the listener is handed to each new row holder.
        return ChangeLogHolder.create(activity, inflater, listener);
    }
}
