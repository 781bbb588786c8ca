/*
 * Displays VersionItem entries in a RecyclerView, one VersionViewHolder per row. The constructor
 * keeps the list by reference and resolves a LayoutInflater from the context. onCreateViewHolder
 * passes the context, inflater and version listener to VersionViewHolder.create. onBindViewHolder
 * casts each raw list element back to VersionItem and binds it.
 */
package dallanex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import holder.VersionViewHolder;
import version.VersionItem;

import java.util.ArrayList;

public class VersionAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;

    private ArrayList items;

    private Context context;

    private VersionViewHolder.VersionListener listener;

    public VersionAdapter(Context context, ArrayList<VersionItem> items, VersionViewHolder.VersionListener listener) {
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
        VersionViewHolder holder = (VersionViewHolder) viewHolder;
        holder.bind((VersionItem) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return VersionViewHolder.create(context, inflater, listener);
    }
}
