/*
 * Shows DiningTable entries as TableHolder rows. Unlike the activity-based adapters, it needs only
 * a Context, which is used both to obtain the LayoutInflater and to build holders. The list is
 * kept by reference. onCreateViewHolder makes holders through TableHolder.create with the table
 * listener, and onBindViewHolder binds each position's table.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.table.TableHolder;
import com.norrevik.fabipda.model.table.DiningTable;

import java.util.ArrayList;

public class ContextItemAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;

    private ArrayList items;

    private Context context;

    private TableHolder.TableListener listener;

    public ContextItemAdapter(
        Context context,
        ArrayList<DiningTable> items,
        TableHolder.TableListener listener
    ) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Holds because onCreateViewHolder returns only TableHolder instances.
        TableHolder holder = (TableHolder) viewHolder;
        holder.bind((DiningTable) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return TableHolder.create(context, inflater, listener);
    }
}
