/*
 * Supplies a view for the item at a given index of a RecyclerView.
 */
package app.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface ItemViewFactory {

  View getView(RecyclerView recyclerView, int index);
}
