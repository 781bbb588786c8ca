/*
 * Shows a list of TableSummary entries in a RecyclerView, with each row made and filled by
 * TableHolder, which also receives this adapter and the table listener when it is created. The
 * LayoutInflater is fetched once from the context in the constructor.
 */
package app.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.order.ui.TableHolder;
import app.order.model.TableSummary;

import java.util.ArrayList;

public class PrinterPositionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public TableSummary position;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list that keeps the caller's TableSummary list by reference; getItemCount and binding
     * read it directly.
     */
    private ArrayList items;
    private TableHolder.TableListener listener;

    public PrinterPositionAdapter(Context context, ArrayList<TableSummary> items, TableHolder.TableListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so a TableHolder is only reused at the same position;
     * onCreateViewHolder does not read viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * The cast depends on onCreateViewHolder returning TableHolder objects.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TableHolder) holder).bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TableHolder.create(context, inflater, this, listener);
    }
}
