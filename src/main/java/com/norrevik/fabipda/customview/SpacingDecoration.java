/*
 * Each row gets the same fixed pixel offsets on every side, so adjacent rows are separated by one
 * row's bottom plus the next row's top: top 8 and bottom 8 leave 16.
 */
package com.norrevik.fabipda.customview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds the same space, in pixels, around every row of a list.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public SpacingDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first and last rows get these offsets too, so the list edges are padded as well.
        outRect.set(left, top, right, bottom);
    }
}
