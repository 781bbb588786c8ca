/*
 * RecyclerView adapter that shows PaymentResult rows. Each row is a TransactionViewHolder created
 * with this adapter and the listener. The list is used by reference, so a caller that changes it
 * must notify the adapter.
 */
package transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.model.paymentmethold.PaymentResult;

import viewholder.TransactionViewHolder;

import java.util.ArrayList;

public class TransactionAdapter extends RecyclerView.Adapter {
    private Context context;
    private TransactionViewHolder.Listener listener;
    private ArrayList<PaymentResult> items;
    private LayoutInflater inflater;
    /**
     * Public flag that this class never reads; holders receive the adapter itself when they are
     * created, so they can reach it.
     */
    public boolean selected = false;

    public TransactionAdapter(Context context, ArrayList<PaymentResult> items, TransactionViewHolder.Listener listener) {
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
        // Ids are positions, so they only stay stable while the list order does not change.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type equals the position, so every row has its own type and a holder is only
        // reused for the same position; onCreateViewHolder ignores viewType.
        return position;
    }

    /**
     * The cast holds because onCreateViewHolder only creates TransactionViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TransactionViewHolder) holder).bind(items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TransactionViewHolder.create(context, inflater, this, listener);
    }
}
