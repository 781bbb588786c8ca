/*
 * Draws a header view onto a RecyclerView canvas, shifted by a given offset and sometimes clipped
 * to the list's padded area. StickyHeaderDecoration gets its layout direction from
 * LayoutDirectionHelper and its decorated bounds from OffsetCalculator. One Rect is reused for
 * clipping on every draw.
 */
package ralrerio;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import bounds.OffsetCalculator;
import direction.LayoutDirectionHelper;

public class StickyHeaderDecoration {
    private final Rect clipBounds;
    private final LayoutDirectionHelper directionHelper;
    private final OffsetCalculator offsetCalculator;

    public StickyHeaderDecoration(LayoutDirectionHelper directionHelper) {
        this(directionHelper, new OffsetCalculator());
    }

    private StickyHeaderDecoration(LayoutDirectionHelper setDirection, OffsetCalculator offsetCalculator) {
        this.clipBounds = new Rect();
        this.directionHelper = setDirection;
        this.offsetCalculator = offsetCalculator;
    }

    public void drawHeader(RecyclerView ctx, Canvas canvas, View header, Rect offset) {
        canvas.save();
        // The clip is applied only when the layout manager's M() returns true. Otherwise the
        // header draws over the whole canvas. The save/restore pair keeps both the clip and the
        // translate from leaking into later drawing.
        if (ctx.getLayoutManager().M()) {
            computeHeaderBounds(this.clipBounds, ctx, header);
            canvas.clipRect(this.clipBounds);
        }
        canvas.translate(offset.left, offset.top);
        header.draw(canvas);
        canvas.restore();
    }

    private void computeHeaderBounds(Rect outBounds, RecyclerView ctx, View header) {
        // The decorated bounds are written into outBounds first, because the branches below read
        // outBounds.right or outBounds.bottom before set() overwrites all four edges.
        this.offsetCalculator.computeDecoratedBounds(outBounds, header);
        int layoutDirection = this.directionHelper.getLayoutDirection(ctx);
        int left;
        int top;
        int right;
        int bottom;
        // Clip to the padded area, trimmed on the right for direction 1 and at the bottom otherwise
        if (layoutDirection == 1) {
            left = ctx.getPaddingLeft();
            top = ctx.getPaddingTop();
            // For example, with width 1080, paddingRight 16 and a decorated right of 8, the clip's
            // right edge is 1080 - 16 - 8 = 1056.
            right = (ctx.getWidth() - ctx.getPaddingRight()) - outBounds.right;
            bottom = ctx.getHeight() - ctx.getPaddingBottom();
        } else {
            left = ctx.getPaddingLeft();
            top = ctx.getPaddingTop();
            right = ctx.getWidth() - ctx.getPaddingRight();
            bottom = (ctx.getHeight() - ctx.getPaddingBottom()) - outBounds.bottom;
        }
        outBounds.set(left, top, right, bottom);
    }
}
