// Stand-in for a sticky-list-headers item decoration: the served library is built on the
// pre-AndroidX support library, so it cannot be used. Only the constructors the app calls.
// Leaves room above the first row of each header group and draws the group's header there; the
// header of the topmost visible group sticks to the top until the next group's header pushes it
// up. Header views are created and bound through the adapter once per header id and cached.
package decoration;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import header.HeaderAdapter;
import stickyheaders.StickyHeaderAdapter;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /** The header operations common to both adapter interfaces. */
    private interface Headers {
        long id(int position);
        RecyclerView.ViewHolder create(ViewGroup parent);
        void bind(RecyclerView.ViewHolder holder, int position);
        int count();
    }

    private final Headers headers;
    private final Map<Long, RecyclerView.ViewHolder> cache = new HashMap<>();

    public DividerDecoration(StickyHeaderAdapter adapter) {
        headers = new Headers() {
            public long id(int p) { return adapter.getHeaderId(p); }
            public RecyclerView.ViewHolder create(ViewGroup parent) { return adapter.onCreateHeaderViewHolder(parent); }
            public void bind(RecyclerView.ViewHolder h, int p) { adapter.onBindHeaderViewHolder(h, p); }
            public int count() { return adapter.getItemCount(); }
        };
    }

    public DividerDecoration(HeaderAdapter adapter) {
        headers = new Headers() {
            public long id(int p) { return adapter.getHeaderId(p); }
            public RecyclerView.ViewHolder create(ViewGroup parent) { return adapter.createHeaderView(parent); }
            public void bind(RecyclerView.ViewHolder h, int p) { adapter.bindHeaderView(h, p); }
            public int count() { return adapter.getItemCount(); }
        };
    }

    private boolean startsGroup(int position) {
        return position == 0 || headers.id(position) != headers.id(position - 1);
    }

    /** The header view for position's group, measured and laid out to the list's inner width. */
    private View headerView(RecyclerView parent, int position) {
        long id = headers.id(position);
        RecyclerView.ViewHolder holder = cache.get(id);
        if (holder == null) {
            holder = headers.create(parent);
            headers.bind(holder, position);
            cache.put(id, holder);
        }
        View header = holder.itemView;
        int width = Math.max(parent.getWidth(), parent.getMeasuredWidth()) - parent.getPaddingLeft() - parent.getPaddingRight();
        int widthSpec = width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (header.isLayoutRequested() || (width > 0 && header.getWidth() != width)) {
            header.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }
        return header;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < headers.count() && startsGroup(position)) {
            outRect.set(0, headerView(parent, position).getHeight(), 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = headers.count();
        boolean first = true;
        long drawnId = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= count) continue;
            long id = headers.id(position);
            if (!first && id == drawnId) continue;
            View header = headerView(parent, position);
            int height = header.getHeight();
            int top = child.getTop() + (int) child.getTranslationY() - height;
            if (first) {
                // The topmost group's header sticks, but yields to the next group's header.
                top = Math.max(parent.getPaddingTop(), top);
                View next = nextGroupStart(parent, i, id, count);
                if (next != null) {
                    int nextHeight = headerView(parent, parent.getChildAdapterPosition(next)).getHeight();
                    top = Math.min(top, next.getTop() + (int) next.getTranslationY() - nextHeight - height);
                }
            }
            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
            first = false;
            drawnId = id;
        }
    }

    /** The first child after index i whose header id differs from id, or null. */
    private View nextGroupStart(RecyclerView parent, int i, long id, int count) {
        for (int j = i + 1; j < parent.getChildCount(); j++) {
            View child = parent.getChildAt(j);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position < count && headers.id(position) != id) {
                return child;
            }
        }
        return null;
    }
}
