/*
 * Shows menu items as price rows and narrows them with a text search. Rows are created with the
 * sale id and listener, and are bound against the SaleOrder when one was given. getFilter builds
 * an ItemFilter over a full item list. The filter's results are copied into this adapter's own
 * list, which the rows read, and the adapter is then refreshed.
 */
package com.norrevik.fabipda.adapter.item;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemPriceViewHolder;

import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.model.sale.SaleOrder;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private ArrayList items;
    private LayoutInflater inflater;
    private String saleId;
    private ItemPriceViewHolder.OnItemActionListener listener;

    private SaleOrder sale;

    /**
     * sale must be non-null, because its getSourceDeli value is the sale id given to every holder.
     */
    public ItemListAdapter(Activity activity, ArrayList<MenuItem2> items, SaleOrder sale) {
        this.activity = activity;
        this.items = items;
        this.sale = sale;
        this.saleId = sale.getSourceDeli();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Without a SaleOrder, sale stays null and rows bind through bindData.
     */
    public ItemListAdapter(Activity activity, ArrayList<MenuItem2> items, String saleId) {
        this.activity = activity;
        this.items = items;
        this.saleId = saleId;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * allItems is the list searched on every query. Passing a list other than the adapter's own
     * keeps each search from starting on the previous result.
     */
    public Filter getFilter(ArrayList allItems) {
        return new ItemFilter(this, allItems);
    }

    public void setListener(ItemPriceViewHolder.OnItemActionListener  listener) {
        this.listener = listener;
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
        ItemPriceViewHolder itemPriceViewHolder = (ItemPriceViewHolder) holder;
        if (sale != null) {
            itemPriceViewHolder.bindDataWithSale(items.get(position), sale);
        } else {
            itemPriceViewHolder.bindData(items.get(position));
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The listener is read here, so it must be set before holders are created.
        return ItemPriceViewHolder.create(activity, inflater, saleId, listener);
    }

    class ItemFilter extends Filter {
        ItemListAdapter adapter;
        List items;
        List filtered;

        public ItemFilter(ItemListAdapter adapter, List<MenuItem2> items) {
            this.adapter = adapter;
            this.items = items;
            this.filtered = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A new filtered list is made on every call and handed out as results.values.
            // publishResults copies it; later runs do not touch it.
            filtered = new ArrayList<>();
            final FilterResults results = new FilterResults();

            // A null or empty query keeps every item.
            if (constraint == null || constraint.length() == 0) {
                filtered.addAll(items);
            } else {
                // Example: " Pho " is lowercased and trimmed to "pho" before accents are removed.
                // A query of only spaces has non-zero length but trims to an empty pattern, which
                // every name contains, so all items match.
                String filterPattern = constraint.toString().toLowerCase().trim();
                String pattern = Utilities.removeVietnameseAccents(filterPattern);

                for (Object item : items) {
                    MenuItem2 menuItem = (MenuItem2) item;
                    // An item matches if the pattern occurs in its display name as stored, in its
                    // lowercased accent-free name, or in its lowercased id.
                    if (menuItem.getDisplayName().contains(pattern)
                            || Utilities.removeVietnameseAccents(menuItem.getItemName().toLowerCase()).contains(pattern) || menuItem.getItemId().toLowerCase().contains(pattern)) {
                        filtered.add(menuItem);
                    }
                }
            }

            results.values = filtered;
            results.count = filtered.size();
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Receives the results of performFiltering and refills the adapter's list in place.
            // The view is refreshed even when no results came back.
            if (results != null && results.values != null) {
                adapter.items.clear();
                adapter.items.addAll((List) results.values);
            }
            adapter.notifyDataSetChanged();
        }
    }

}
