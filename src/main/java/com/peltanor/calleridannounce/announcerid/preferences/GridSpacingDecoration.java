/*
 * Adds item offsets that put exactly spacing pixels between neighbouring grid cells while keeping
 * every column the same width. The column comes from the adapter position, and spacing is split
 * between the left and right offsets of each cell. includeEdge decides whether the outer edges
 * also get spacing.
 */
package com.peltanor.calleridannounce.announcerid.preferences;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int columns;
    private int spacing;
    private boolean includeEdge;

    public GridSpacingDecoration(int columns, int spacing, boolean includeEdge) {
        this.columns = columns;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % this.columns;
        if (this.includeEdge) {
            // With columns=3 and spacing=30 the left/right offsets per column are 30/10, 20/20 and
            // 10/30. Each inner gap sums to 30, and each cell loses 40.
            outRect.left = this.spacing - (this.spacing * column) / this.columns;
            outRect.right = ((column + 1) * this.spacing) / this.columns;
            if (position < this.columns) {
                outRect.top = this.spacing;
            }
            outRect.bottom = this.spacing;
            return;
        }
        // With columns=3 and spacing=30 the left/right offsets are 0/20, 10/10 and 20/0. The outer
        // edges get nothing, inner gaps sum to 30, and the first row gets no top offset.
        outRect.left = (this.spacing * column) / this.columns;
        outRect.right = this.spacing - (((column + 1) * this.spacing) / this.columns);
        if (position >= this.columns) {
            outRect.top = this.spacing;
        }
    }
}
