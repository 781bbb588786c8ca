/*
 * Feeds a RecyclerView with printer rows straight from the list passed in, casting each entry to
 * PrinterDevice when a PrinterHolder is bound. Callers change that same list and then call refresh
 * to redraw the rows.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import holder.PrinterHolder;
import app.model.printer.PrinterDevice;

import java.util.ArrayList;

/**
 * Printer rows over the caller's list, which is used by reference: refresh shows its current
 * content.
 */
public class PrinterAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * This is the caller's own list object, so it is never replaced after construction. An entry
     * that is not a PrinterDevice fails the cast in onBindViewHolder.
     */
    private ArrayList items;
    private LayoutInflater inflater;
    private PrinterHolder.Listener listener;

    public PrinterAdapter(Context context, ArrayList<PrinterDevice> items, PrinterHolder.Listener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    public void refresh() {
        // Sends no finer change events, so every visible row is re-bound.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return PrinterHolder.create(context, inflater, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PrinterHolder) holder).bind((PrinterDevice) items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
