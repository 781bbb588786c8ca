/*
 * Shows the provisional-bill printer rows from the caller's list and lets a search narrow them.
 * getSearchFilter copies the rows shown now into a PrinterFilter. performFiltering then matches
 * names against the query on that copy. publishResults overwrites the shared list with the matches
 * and redraws. The copy is taken when the filter is made, so a filter obtained after a search only
 * sees the already narrowed rows.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.util.Utilities;

import holder.ProvisionalPrinterHolder;
import app.model.printer.PrinterDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Provisional-bill printer rows over the caller's list, used by reference; the search filter
 * replaces that list's content with the matches.
 */
public class ProvisionalPrinterAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList items;
    private LayoutInflater inflater;
    private ProvisionalPrinterHolder.Listener listener;

    public ProvisionalPrinterAdapter(Context context, ArrayList<PrinterDevice> items, ProvisionalPrinterHolder.Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * The filter searches a copy of the rows shown now.
     */
    public Filter getSearchFilter() {
        // The copy keeps the search source intact while publishResults clears and refills items.
        return new PrinterFilter(new ArrayList(items));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ProvisionalPrinterHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ProvisionalPrinterHolder) holder).bind((PrinterDevice) items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class PrinterFilter extends Filter {
        /**
         * Each query searches this fixed copy. Clearing the query therefore brings back only the
         * rows that were present when the filter was made.
         */
        private final List source;

        PrinterFilter(List source) {
            this.source = source;
        }

        /**
         * Matches the accent-free lowercased query against the accent-free printer name.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A blank query such as "   " trims to an empty string, which every name contains. It
            // therefore keeps every printer that has a name.
            String pattern = Utilities.removeVietnameseAccents(constraint.toString().toLowerCase().trim());
            ArrayList filtered = new ArrayList();
            for (Object item : source) {
                String name = ((PrinterDevice) item).getPrinterName();
                // Printers whose name is null are dropped, even for a blank query.
                if (name != null && Utilities.removeVietnameseAccents(name.toLowerCase()).contains(pattern)) {
                    filtered.add(item);
                }
            }
            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs this on the UI thread. Because items is the caller's list, the caller
            // sees the filtered content too.
            items.clear();
            items.addAll((List) results.values);
            notifyDataSetChanged();
        }
    }
}
