/*
 * Item decoration that sets each item's spacing from its adapter position. getItemOffsets looks up
 * the view's position and passes it, with the output Rect, to the subclass's applyOffsets; both
 * draw hooks only call the base versions.
 */
package com.ralvanix.shiguangxiaochuapp.util;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class DividerByRecyclerView extends RecyclerView.ItemDecoration {
    @Override
    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDraw(canvas, recyclerView, state);
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(canvas, recyclerView, state);
    }

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        applyOffsets(outRect, parent.getChildAdapterPosition(view));
    }

    /**
     * Subclasses write the spacing into outRect. The position can be RecyclerView.NO_POSITION for
     * a view that is being removed.
     */
    public abstract void applyOffsets(Rect outRect, int childAdapterPosition);
}
