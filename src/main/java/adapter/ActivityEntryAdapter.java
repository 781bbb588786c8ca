/*
 * Shows a list of DiningTable rows in a RecyclerView, each drawn by a NameValueHolder. The
 * constructor keeps the caller's list by reference and gets a LayoutInflater from the activity.
 * onCreateViewHolder passes the activity, that inflater and the click listener to
 * NameValueHolder.create, and onBindViewHolder hands the table at each position to its holder.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.holder.table.NameValueHolder;
import com.norrevik.fabipda.model.table.DiningTable;

import java.util.ArrayList;

public class ActivityEntryAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;

    private ArrayList items;
    private Activity activity;

    private NameValueHolder.NameValueClickListener listener;

    public ActivityEntryAdapter(
        Activity activity,
        ArrayList<DiningTable> items,
        NameValueHolder.NameValueClickListener listener
    ) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;

        inflater =  (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        NameValueHolder holder = (NameValueHolder) viewHolder;
        holder.bind((DiningTable) items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return NameValueHolder.create(activity, inflater, listener);
    }
}
