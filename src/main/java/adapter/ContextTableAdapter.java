/*
 * Lists AreaInfo entries as AreaSelectHolder rows and tracks one chosen area in the public field
 * selected. Each holder is built with a reference to this adapter as well as the listener, which
 * gives it access to selected and to refresh. refresh redraws all rows, so they can reflect a
 * change of selection. The items list is shared by reference with the caller.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.table.AreaSelectHolder;
import com.norrevik.fabipda.model.table.AreaInfo;

import java.util.ArrayList;

public class ContextTableAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;

    private ArrayList items;

    private Context context;

    private AreaSelectHolder.AreaSelectListener listener;

    /**
     * Starts as null until some code assigns an area; nothing in this class sets it.
     */
    public AreaInfo selected;

    public ContextTableAdapter(
        Context context,
        ArrayList<AreaInfo> items,
        AreaSelectHolder.AreaSelectListener listener
    ) {
        this.context = context;
        this.items = items;
        this.listener = listener;

        inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Calls notifyDataSetChanged, so RecyclerView rebinds every visible row rather than only the
     * rows that changed.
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
        AreaSelectHolder holder = (AreaSelectHolder) viewHolder;
        holder.bind((AreaInfo) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passes the adapter itself so the holder can reach selected and refresh.
        return AreaSelectHolder.create(context, inflater, this, listener);
    }
}
