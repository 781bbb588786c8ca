/*
 * Adapter for SaleChange rows with sticky headers. Each header is a SaleSummaryViewHolder bound to
 * the item at its position. Each row is a SaleChangeLogHolder wired to the listener. Header and
 * row methods both read the same items list, which is held by reference.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.order.SaleChangeLogHolder;
import com.norrevik.fabipda.model.sale.SaleChange;

import saleholders.SaleSummaryViewHolder;
import stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;

public class SaleItemAdapter extends RecyclerView.Adapter implements StickyHeaderAdapter {
    private Activity activity;
    private SaleChangeLogHolder.SaleChangeLogListener listener;
    private ArrayList<SaleChange> items;
    private LayoutInflater inflater;


    public SaleItemAdapter(Activity activity, ArrayList<SaleChange> items, SaleChangeLogHolder.SaleChangeLogListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The parent and position are unused; each header holder is built from the activity and
        // inflater only.
        return SaleSummaryViewHolder.create(activity, inflater);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        ((SaleSummaryViewHolder) viewholder).bind(items.get(position));
    }

    @Override
    public long getHeaderId(int position) {
        // Widening to long before negating keeps the result non-negative for every hashCode: -7
        // gives 7, and Integer.MIN_VALUE gives 2147483648.
        long l = items.get(position).hashCode();
        return l < 0 ? l * -1 : l;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so it only identifies a row while the list order stays
        // fixed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type equals the position, which keeps recycled holders tied to a single row.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SaleChangeLogHolder) holder).bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row gets the same holder class regardless of viewType.
        return SaleChangeLogHolder.create(activity, inflater, listener);
    }
}
