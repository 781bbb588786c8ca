/*
 * Shows PromotionVoucher items in a RecyclerView, one ItemViewHolder per row, and filters them by
 * code. ItemFilter matches a query against each voucher's many-times code, ignoring case and
 * Vietnamese accents. publishResults writes the matches back into the adapter's own items list, so
 * the visible rows change in place. items is cleared and refilled on every filter, so the list
 * passed to createFilter keeps the full set only if it is a different list from the one given to
 * the constructor.
 */
package app.adapter2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import viewholder.ItemViewHolder;

import model.sale.PromotionVoucher;
import com.norrevik.fabipda.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private ItemViewHolder.Listener listener;

    public ItemAdapter(Context context, ArrayList<PromotionVoucher> items, ItemViewHolder.Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Filters a fixed source list and copies the matches into the adapter's items list, then
     * refreshes the adapter.
     */
    class ItemFilter extends Filter {
        ItemAdapter adapter;
        List source;
        List filtered;

        public ItemFilter(ItemAdapter adapter, List<PromotionVoucher> source) {
            this.adapter = adapter;
            this.source = source;
            filtered = new ArrayList();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Each run builds its own filtered list; results.values points at it.
            filtered = new ArrayList();
            FilterResults results = new FilterResults();
            // A null or empty query copies the whole source, which restores the unfiltered list.
            if (charSequence == null || charSequence.length() == 0) {
                filtered.addAll(source);
            } else {
                // The query is lowercased, trimmed and stripped of accents, so "  ABC " becomes
                // "abc"; the code is lowercased and stripped of accents but not trimmed.
                String text = charSequence.toString().toLowerCase().trim();
                text = Utilities.removeVietnameseAccents(text);

                for (Object obj : source) {
                    PromotionVoucher item = (PromotionVoucher) obj;
                    String s = Utilities.removeVietnameseAccents(item.getManyTimesCode().toLowerCase());

                    // A plain substring test: query "abc" keeps code "xabcy" and drops "ab-c".
                    if (s.contains(text)) {
                        filtered.add(item);
                    }
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // On null results the items list is left as it was, but the adapter is still told to
            // refresh.
            if (filterResults != null && filterResults.values != null) {
                adapter.items.clear();
                adapter.items.addAll((List) filterResults.values);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public Filter createFilter(ArrayList sourceList) {
        return new ItemFilter(this, sourceList);
    }

    /**
     * Each position gets its own view type, so RecyclerView only reuses a holder for the same
     * position; onCreateViewHolder ignores the type.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        return ItemViewHolder.create(context, inflater, this, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        PromotionVoucher item = (PromotionVoucher) items.get(position);
        viewHolder.bind(item);
    }
}
