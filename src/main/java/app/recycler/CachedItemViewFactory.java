/*
 * Builds a view for an adapter index by creating and binding a view holder, then measures and lays
 * it out against the RecyclerView's current size. Views are cached by a long key that the adapter
 * returns for the index, so a later index with the same key gets back the first view exactly as it
 * was bound and measured.
 */
package app.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.d_2;
import androidx.recyclerview.widget.RecyclerView;

import layout.LayoutDirectionHelper;
import items.ItemAdapter;

public class CachedItemViewFactory implements ItemViewFactory {

  private final ItemAdapter itemAdapter;
  private final LayoutDirectionHelper orientationHelper;
  private final d_2 viewPool = new d_2();

  public CachedItemViewFactory(ItemAdapter itemAdapter, LayoutDirectionHelper orientationHelper) {
    this.itemAdapter = itemAdapter;
    this.orientationHelper = orientationHelper;
  }


  @Override
  public View getView(RecyclerView recyclerView, int index) {
    final long type = itemAdapter.e(index);
    // A cache hit skips creation, binding and measuring entirely, so a later size change of the
    // RecyclerView does not re-measure views already cached.
    View v = (View) viewPool.f(type);
    if (v == null) {
      RecyclerView.c0_2 vh = itemAdapter.c(recyclerView);
      itemAdapter.d(vh, index);
      v = vh.a;
      //if the child view doesn't have LayoutParams defined, give it new wrap_content LayoutParams
      if (v.getLayoutParams() == null) {
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      int widthSpec;
      int heightSpec;
      //If Vertical scrolling
      if (orientationHelper.a(recyclerView) == 1) {
        widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.EXACTLY);
        heightSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.UNSPECIFIED);
      } else {
        widthSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        heightSpec = View.MeasureSpec.makeMeasureSpec(recyclerView.getHeight(), View.MeasureSpec.EXACTLY);
      }
      // Padding is subtracted and the child's layout params applied; for example a WRAP_CONTENT
      // width inside an EXACTLY 1080 list with 32 padding on each side yields AT_MOST 1016.
      final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
        recyclerView.getPaddingLeft() + recyclerView.getPaddingRight(), v.getLayoutParams().width);
      final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
        recyclerView.getPaddingTop() + recyclerView.getPaddingBottom(), v.getLayoutParams().height);
      // measure and lay out the item view
      v.measure(childWidthSpec, childHeightSpec);
      // The view is laid out at the origin with its measured size; no position within the list is
      // applied here.
      v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
      // Stored only after measure and layout, so every view read from the pool already has a size.
      viewPool.k(type, v);
    }
    return v;
  }
}
