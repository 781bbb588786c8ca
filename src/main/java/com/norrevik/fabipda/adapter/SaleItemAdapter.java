package com.norrevik.fabipda.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.ToppingViewHolder;
import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Topping rows (ToppingViewHolder) over the caller's list, used by reference, so quantities
 * changed on a row show in every list holding the same SaleItem.
 */
public class SaleItemAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private ToppingViewHolder.ToppingListener listener;

    public SaleItemAdapter(Context context, ArrayList items, ToppingViewHolder.ToppingListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The filter reads a copy of source taken now, so source may be the adapter's own list: the
     * results replace the adapter's list.
     */
    public Filter createFilter(ArrayList source) {
        return new SaleFilter(new ArrayList(source));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ToppingViewHolder.create(context, inflater, this, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ToppingViewHolder) holder).bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class SaleFilter extends Filter {
        private final List source;

        SaleFilter(List source) {
            this.source = source;
        }

        /**
         * Matches the accent-free lowercased query against the display name, the accent-free
         * item name and the item id; an empty query keeps every item.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList filtered = new ArrayList();
            if (constraint == null || constraint.length() == 0) {
                filtered.addAll(source);
            } else {
                String pattern = Utilities.removeVietnameseAccents(constraint.toString().toLowerCase().trim());
                for (Object item : source) {
                    SaleItem saleItem = (SaleItem) item;
                    if (saleItem.getItemNameDisplay().contains(pattern)
                            || Utilities.removeVietnameseAccents(saleItem.getItemName().toLowerCase()).contains(pattern)
                            || saleItem.getItemId().toLowerCase().contains(pattern)) {
                        filtered.add(saleItem);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            items.clear();
            items.addAll((List) results.values);
            notifyDataSetChanged();
        }
    }
}
