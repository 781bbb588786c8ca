/*
 * Shows a list of OrderRequest entries in a RecyclerView, with every row created and filled by
 * CallWaiterHolder. The constructor gets a LayoutInflater from the given context once and passes
 * it to each new holder, along with this adapter and the listener.
 */
package app.adapter3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.order.ui.CallWaiterHolder;
import app.order.model.OrderRequest;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Raw list that holds the caller's OrderRequest list by reference, so the count and the bound
     * rows follow any changes the caller makes to that same list.
     */
    private ArrayList items;
    private CallWaiterHolder.CallWaiterListener listener;

    public DeviceListAdapter(Context context, ArrayList<OrderRequest> items, CallWaiterHolder.CallWaiterListener listener) {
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

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives every row its own view type, so a holder is only reused at
        // the same position; onCreateViewHolder ignores the type.
        return position;
    }

    /**
     * The cast relies on onCreateViewHolder producing CallWaiterHolder instances.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CallWaiterHolder) holder).bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return CallWaiterHolder.create(context, inflater, this, listener);
    }
}
