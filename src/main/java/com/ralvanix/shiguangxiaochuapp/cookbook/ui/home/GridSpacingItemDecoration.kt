/*
 * Sets each grid cell's offsets from its column, taken as position modulo spanCount, so each cell
 * is assumed to span one column.
 */
package com.ralvanix.shiguangxiaochuapp.cookbook.ui.home

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.util.DividerByRecyclerView

/**
 * 网格间距：每格按其列位置分摊 spacing，使各列等宽；includeEdge 时外边也留 spacing。
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : DividerByRecyclerView() {

    override fun applyOffsets(outRect: Rect, childAdapterPosition: Int) {
        // A view being removed has no position: it gets no offsets.
        if (childAdapterPosition == RecyclerView.NO_POSITION) {
            outRect.setEmpty()
            return
        }
        val column = childAdapterPosition % spanCount
        if (includeEdge) {
            // E.g. with spanCount 2 and spacing 20, column 0 gets left 20 and right 10, and column
            // 1 gets left 10 and right 20. Both columns lose 30, and the gap between them is 20.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (childAdapterPosition < spanCount) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            // Without edges, the same example gives column 0 right 10 and column 1 left 10, with 0
            // at the outer sides.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            if (childAdapterPosition >= spanCount) outRect.top = spacing
        }
    }
}
