/*
 * Builds and binds one row of a version list. create inflates the row layout without a parent,
 * then sets full-width, wrap-content params itself. The constructor finds the two text views and
 * sends a row tap to the listener with the item from the last bind.
 */
package holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norrevik.fabipda.R;
import com.norrevik.fabipda.holder.AbstractViewHolder;

import version.VersionItem;

/**
 * Row of the version list: the version's name and note. A tap hands the version to the listener.
 */
public class VersionViewHolder extends AbstractViewHolder {
    private TextView nameView;
    private TextView noteView;
    /**
     * Set by bind and read when the row is tapped, so a recycled row reports the version it shows;
     * it is null until the first bind.
     */
    private VersionItem item;
    private final VersionListener listener;

    public static VersionViewHolder create(Context context, LayoutInflater inflater, VersionListener listener) {
        ViewGroup parent = null;
        View view = inflater.inflate(R.layout.adapter_version_item, parent);
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new VersionViewHolder(context, view, listener);
    }

    public VersionViewHolder(Context context, View v, VersionListener listener) {
        super(context, v);
        this.listener = listener;
        nameView = (TextView) v.findViewById(R.id.name);
        noteView = (TextView) v.findViewById(R.id.note);
        // The lambda uses the constructor parameter, which is the same object stored in the
        // listener field.
        v.setOnClickListener(view -> listener.onVersionClick(item));
    }

    public void bind(VersionItem item) {
        this.item = item;
        nameView.setText(item.getName());
        noteView.setText(item.getNote());
    }

    public interface VersionListener {
        void onVersionClick(VersionItem item);
    }
}
