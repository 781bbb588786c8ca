/*
 * Shows MenuItem2 rows and supports text search through getFilter. The constructor keeps the
 * caller's list as the displayed list and a copy of it as the search source. ItemFilter matches
 * against that copy on the Filter's background thread. publishResults then replaces the contents
 * of the displayed list in place on the UI thread and refreshes the view. Because the displayed
 * list is the caller's own list, the caller sees it shrink and grow with each filter run.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.order.ChoseItemHolder;
import com.norrevik.fabipda.model.item.MenuItem2;
import com.norrevik.fabipda.util.DebugLog;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {
    private Context context;
    private ChoseItemHolder.ItemSelectListener listener;
    private ArrayList<MenuItem2> items;
    private ArrayList<MenuItem2> allItems;
    private LayoutInflater inflater;


    public ItemAdapter(Context context, ArrayList<MenuItem2> items, ChoseItemHolder.ItemSelectListener listener) {
        this.context = context;
        this.items = items;
        // The copy is taken once at construction, so items added to the caller's list later are
        // never searched.
        this.allItems = new ArrayList<>(items);
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each call builds a new filter over the adapter's full item list.
     */
    public Filter getFilter() {
        return new ItemFilter(this, allItems);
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
        // A distinct view type per position means holders are not shared between rows.
        return position;
    }

    /**
     * Takes the adapter explicitly and writes into its items list when results are published.
     */
    class ItemFilter extends Filter {
        ItemAdapter adapter;
        List<MenuItem2> sourceItems;
        List<MenuItem2> filteredItems;

        public ItemFilter(ItemAdapter itemAdapter, List<MenuItem2> list) {
            this.adapter = itemAdapter;
            this.sourceItems = list;
            this.filteredItems = new ArrayList();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Each run starts a new result list, so a previously published one is never touched.
            this.filteredItems = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            // A null or empty query restores every source item.
            if (charSequence == null || charSequence.length() == 0) {
                this.filteredItems.addAll(this.sourceItems);
            } else {
                // A query of " Cake " is reduced to "cake" before accent removal, then tested as a
                // substring of each lowercased, accent-stripped item name; names are not trimmed.
                String removeVietnameseAccents = Utilities.removeVietnameseAccents(charSequence.toString().toLowerCase().trim());
                for (MenuItem2 menuItem2 : this.sourceItems) {
                    if (Utilities.removeVietnameseAccents(menuItem2.getItemName().toLowerCase()).contains(removeVietnameseAccents)) {
                        this.filteredItems.add(menuItem2);
                    }
                }
            }
            filterResults.values = this.filteredItems;
            filterResults.count = this.filteredItems.size();
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The list is cleared and refilled rather than swapped, because the adapter and the
            // caller share this list object; notifyDataSetChanged is used because any row may have
            // changed.
            this.adapter.items.clear();
            this.adapter.items.addAll((List) filterResults.values);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DebugLog.logDebug("ItemRecyleAdapter", "onBindViewHolder 1");
        ((ChoseItemHolder) holder).bind((MenuItem2) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DebugLog.logDebug("ItemRecyleAdapter", "onCreateViewHolder");
        // viewType is ignored; every row uses the same holder type.
        return ChoseItemHolder.create(context, inflater, listener);
    }
}
