/*
 * Shows sale items as topping rows and narrows them with a text search. Each ToppingViewHolder is
 * created with this adapter and the select listener, then bound with a single item. getFilter
 * builds a SaleFilter over a full item list. The filter's results replace the contents of this
 * adapter's list, which the rows read, before the view is refreshed.
 */
package com.norrevik.fabipda.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ToppingViewHolder;

import com.norrevik.fabipda.model.sale.SaleItem;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class SaleListAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private ToppingViewHolder.OnToppingSelectListener listener;

    /**
     * The listener is fixed here and handed to each holder when it is created.
     */
    public SaleListAdapter(Context context, ArrayList<SaleItem> items, ToppingViewHolder.OnToppingSelectListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * allItems is searched on every query. It should be a list other than the adapter's own so
     * that each search sees all items.
     */
    public Filter getFilter(ArrayList allItems) {
        return new SaleFilter(this, allItems);
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so holders are not reused across positions.
        return position;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ToppingViewHolder viewHolder = (ToppingViewHolder) holder;
        viewHolder.bindData(items.get(position));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The holder receives this adapter itself along with the listener.
        return ToppingViewHolder.create(context, inflater, this, listener);
    }

    class SaleFilter extends Filter {
        SaleListAdapter adapter;
        List items;
        List filtered;

        public SaleFilter(SaleListAdapter adapter, List<SaleItem> items) {
            this.adapter = adapter;
            this.items = items;
            this.filtered = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A new filtered list is built on every call and handed out as results.values.
            filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // A null or empty query keeps every item. A query of only spaces trims to an empty
            // pattern, which all names contain, so it also keeps every item.
            if (constraint == null || constraint.length() == 0) {
                filtered.addAll(items);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();
                String pattern = Utilities.removeVietnameseAccents(filterPattern);

                for (Object item : items) {
                    SaleItem saleItem = (SaleItem) item;
                    // An item matches on its display name as stored, its lowercased accent-free
                    // item name, or its lowercased item id.
                    if (saleItem.getItemNameDisplay().contains(pattern)
                            || Utilities.removeVietnameseAccents(saleItem.getItemName().toLowerCase()).contains(pattern) || saleItem.getItemId().toLowerCase().contains(pattern)) {
                        filtered.add(saleItem);
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Receives the performFiltering results and refills the list in place. The view is
            // refreshed even when results are missing.
            if (results != null && results.values != null) {
                adapter.items.clear();
                adapter.items.addAll((List) results.values);
            }
            adapter.notifyDataSetChanged();
        }
    }


}
