/*
 * Shows product units in a RecyclerView and narrows them with a text search. Each row is a
 * UnitViewHolder built with this adapter and the unit listener, and binding hands it the unit at
 * that position. getFilter returns a new ProductSearchFilter over a given source list. Each run
 * builds a matching sublist on the worker thread, then publishResults overwrites the adapter's own
 * list in place and redraws every row. The items list is the same object the caller passed in, so
 * the caller sees filtering change it.
 */
package com.norrevik.fabipda.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.UnitViewHolder;
import com.norrevik.fabipda.model.ProductUnit;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class FilterableProductAdapter extends RecyclerView.Adapter {
    private Activity activity;
    /**
     * Same list object as the constructor argument; the filter clears and refills it, and every
     * count and bind reads from it.
     */
    private ArrayList items;
    private LayoutInflater inflater;

    public ProductUnit selectedItem;

    private UnitViewHolder.UnitListener listener;

    public FilterableProductAdapter(Activity activity, ArrayList<ProductUnit> items,
                                    UnitViewHolder.UnitListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener= listener;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return UnitViewHolder.create(activity, inflater, this, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((UnitViewHolder)holder).bindData(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a given unit's id changes whenever a filter run drops or
        // moves rows ahead of it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    /**
     * As with any Filter, performFiltering runs on a worker thread and publishResults on the main
     * thread. A new filteredItems list is made on every run.
     */
    class ProductSearchFilter extends Filter {
        /**
         * A fresh list is made at the start of each run, so a list already handed to
         * publishResults is not touched by a later run.
         */
        List filteredItems;
        List sourceItems;
        FilterableProductAdapter adapter;

        public ProductSearchFilter(FilterableProductAdapter adapter, List<ProductUnit> sourceItems) {
            this.adapter = adapter;
            this.sourceItems = sourceItems;

            filteredItems = new ArrayList<ProductUnit>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            filteredItems = new ArrayList<ProductUnit>();
            final FilterResults results = new FilterResults();

            // A null or empty query keeps every source unit, in source order.
            if (constraint == null || constraint.length() == 0) {
                filteredItems.addAll(sourceItems);
            } else {
                // The query is lowercased, trimmed and stripped of Vietnamese accents. Unit ids
                // and unit names get the same lowercasing and accent removal.
                String filterPattern = constraint.toString().toLowerCase().trim();
                filterPattern = Utilities.removeVietnameseAccents(filterPattern);

                // A unit is kept when the query is a substring of either its name or its id, so
                // matches stay in source order; a null name or id would throw at toLowerCase.
                for (final ProductUnit item : (List<ProductUnit>)sourceItems) {
                    if (Utilities.removeVietnameseAccents(item.getUnitName().toLowerCase()).contains(filterPattern)
                            || Utilities.removeVietnameseAccents(item.getUnitId().toLowerCase()).contains(filterPattern)) {
                        filteredItems.add(item);
                    }
                }
            }
            results.values = filteredItems;
            results.count = filteredItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, final FilterResults results) {
            // With no result values the list stays as it was, but the rows are still redrawn.
            if (results != null && results.values != null) {
                adapter.items.clear();
                adapter.items.addAll((List) results.values);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each call makes a new filter bound to source; filtering only reads source and only writes
     * the adapter's list.
     */
    public Filter getFilter(ArrayList<ProductUnit> source) {
        return new FilterableProductAdapter.ProductSearchFilter(this, source);
    }
}
