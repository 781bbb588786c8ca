// Stand-in for a sticky-list-headers adapter interface: the served library is built on the
// pre-AndroidX support library, so it cannot be used. Only the members the app's adapters
// implement. Rows with equal header ids form one group under one header (see DividerDecoration).
package stickyheaders;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyHeaderAdapter {
    long getHeaderId(int position);

    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    int getItemCount();
}
