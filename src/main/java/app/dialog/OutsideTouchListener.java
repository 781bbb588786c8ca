/*
 * Routes touches that fall outside the dialog's content area to the dialog itself; touches inside
 * return false so the view handles them normally. The content bounds are the content view's
 * position shifted by the `left` and `top` of the rectangle given at construction. An outside
 * touch is copied, and an `ACTION_UP` becomes `ACTION_OUTSIDE`. Before Android P the copy is
 * instead rewritten as an `ACTION_DOWN` placed just past the window touch slop above and to the
 * left of the origin, and `Dialog.onTouchEvent` then gets the rewritten event.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Passes touches outside of the dialog content area to the dialog as outside touches,
 * so that they can dismiss it.
 */
public class OutsideTouchListener implements View.OnTouchListener {

    private final Dialog dialog;

    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect boundByPlace) {
        this.dialog = dialog;
        // Only the top-left offset is kept; the width and height come from the content view on
        // each touch.
        left = boundByPlace.left;
        top = boundByPlace.top;
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final View content = v.findViewById(android.R.id.content);
        // Example: offset (100, 50) and content at (0, 0), size 300x200 give bounds 100..400 by
        // 50..250.
        final int l = left + content.getLeft();
        final int r = l + content.getWidth();
        final int t = top + content.getTop();
        final int b = t + content.getHeight();
        final RectF r1 = new RectF(l, t, r, b);
        if (r1.contains(event.getX(), event.getY())) return false;
        // A copy is changed so that the original event stays untouched for other handlers.
        MotionEvent ev = MotionEvent.obtain(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ev.setAction(MotionEvent.ACTION_OUTSIDE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Overrides any action set above, so on these versions every outside touch, moves
            // included, is sent as a down.
            ev.setAction(MotionEvent.ACTION_DOWN);
            // With a slop of 16 the point becomes (-17, -17), which is more than the slop outside
            // the window's top-left edge.
            ev.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        v.performClick();
        return dialog.onTouchEvent(ev);
    }
}
