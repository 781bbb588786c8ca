// Stand-in for a sticky-list-headers adapter interface (a variant naming of StickyHeaderAdapter):
// the served library is built on the pre-AndroidX support library, so it cannot be used. Only the
// members the app's adapter implements. Rows with equal header ids share one header.
package header;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface HeaderAdapter {
    RecyclerView.ViewHolder createHeaderView(ViewGroup parent);

    void bindHeaderView(RecyclerView.ViewHolder holder, int position);

    long getHeaderId(int position);

    int getItemCount();
}
