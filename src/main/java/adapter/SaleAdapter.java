/*
 * Shows SaleOrder entries as BillHolder rows in a RecyclerView. The order list is kept by
 * reference, and refresh must be called after the caller changes it so RecyclerView picks up the
 * new contents. A LayoutInflater taken from the context is handed, together with the bill
 * listener, to BillHolder.create for each new row. onBindViewHolder binds the order at that
 * position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.table.BillHolder;
import com.norrevik.fabipda.model.sale.SaleOrder;

import java.util.ArrayList;

public class SaleAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;

    private ArrayList items;

    private BillHolder.BillListener listener;

    private Context context;

    public SaleAdapter(Context context, ArrayList<SaleOrder> items, BillHolder.BillListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebinds all rows through notifyDataSetChanged; no finer change events are sent.
     */
    public void refresh() {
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
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BillHolder holder = (BillHolder) viewHolder;
        // The cast succeeds because BillHolder.create is the only source of holders here.
        holder.bind((SaleOrder) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return BillHolder.create(context, inflater, listener);
    }
}
