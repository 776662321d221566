/*
 * Lays out adapter items as a horizontally paged grid of rowCount rows by columnCount columns, and
 * scrolls through the pages. onLayoutChildren computes cell sizes and the page count, and stores
 * an unscrolled Rect for every position in itemRects. fillItems then attaches only the items whose
 * Rect meets the visible window at scrollOffset. scrollHorizontallyBy clamps scrolling to the
 * range 0 to maxScrollOffset and refills. columnCount, rowCount and itemsPerPage must be set to
 * nonzero values before the first layout, or the divisions throw.
 */
package com.ralvanix.shiguangxiaochuapp.util;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * @description: 横向滑动布局
 */
public class HorizontalLayoutManager extends RecyclerView.LayoutManager {
    /**
     * One view width for each page after the first: with 3 pages and a width of 1080 it is 2160.
     */
    public int maxScrollOffset;
    public int pageCount;  //总页数
    public int itemsPerPage;   //每页的Item数
    public int rowHeight;   //行高
    public int columnWidth; //列宽
    public int columnCount;    //列数
    public int rowCount;   //行数
    public int horizontalUsed; //宽度方向
    public int verticalUsed;   //高度方向

    /**
     * 偏移量
     */
    public int scrollOffset;
    public int savedScrollOffset;
    /**
     * Frame of each adapter position in unscrolled content coordinates, keyed by position. Rect
     * objects are reused across layouts, and fillItems expects an entry for every position.
     */
    public SparseArray<Rect> itemRects = new SparseArray<>();


    @Override
    public boolean canScrollHorizontally() {
        return true;
    }


    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return null;
    }


    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Resetting the offsets makes a reattached list start again at the first page.
        scrollOffset = 0;
        savedScrollOffset = 0;
    }


    /**
     * 横向滑动的范围
     *
     */
    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        updatePageCount(state);
        return pageCount * getWidth();
    }

    /**
     * 横向滑动的偏移
     *
     */
    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    /**
     * 横向滑动的条目宽
     *
     */
    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return getWidth();
    }

    /**
     * 更新页数
     *
     */
    public final void updatePageCount(RecyclerView.State state) {
        // Ceiling division: 10 items at 4 per page give 2 + 1 = 3 pages, while 8 items give
        // exactly 2.
        pageCount = state.getItemCount() / itemsPerPage
                + (state.getItemCount() % itemsPerPage == 0 ? 0 : 1);
    }

    /**
     * 获取正在展示的内容布局高度
     *
     */
    public final int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * 获取展示的内容布局宽度
     *
     */
    public final int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // An empty adapter clears the views but leaves itemRects and maxScrollOffset from the last
        // layout.
        if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (state.isPreLayout()) {
            return;
        }

        //每个条目宽度
        columnWidth = getContentWidth() / columnCount;
        //条目高度
        rowHeight = getContentHeight() / rowCount;

        // Passed as the used space to measureChildWithMargins, so each child gets about one cell.
        // With a content width of 1080 and 3 columns, columnWidth is 360 and 720 is marked used.
        horizontalUsed = (columnCount - 1) * columnWidth;
        verticalUsed = (rowCount - 1) * rowHeight;

        //计算页数
        updatePageCount(state);

        //最大滚动x
        maxScrollOffset = getWidth() * (pageCount - 1);

        //初始化显示条目[将所有条目detach]
        detachAndScrapAttachedViews(recycler);

        final int itemCount = getItemCount();
        for (int page = 0; page < pageCount; ++page) {
            for (int row = 0; row < rowCount; ++row) {
                for (int column = 0; column < columnCount; ++column) {
                    // With 3 columns and 6 items per page, page 1, row 0, column 2 gives 6 + 0 + 2
                    // = 8.
                    final int index = page * itemsPerPage + row * columnCount + column;
                    // Past the last position, row and page are pushed to their bounds, so both
                    // outer loops end after the break. The current page's views are still recycled
                    // first.
                    if (index == itemCount) {
                        //退出
                        row = rowCount;
                        page = pageCount;
                        break;
                    }
                    final View view = recycler.getViewForPosition(index);
                    addView(view);
                    measureChildWithMargins(view,
                            horizontalUsed,
                            verticalUsed);
                    int width = getDecoratedMeasuredWidth(view);
                    int height = getDecoratedMeasuredHeight(view);

                    Rect frame = itemRects.get(index);
                    if (frame == null) {
                        frame = new Rect();
                    }
                    // Pages are spaced by the content width: with 1000 and a columnWidth of 250,
                    // page 1, column 2 starts at x = 1500.
                    int x = page * getContentWidth() + columnWidth * column;
                    int y = rowHeight * row;
                    frame.set(x, y, x + width, y + height);
                    itemRects.put(index, frame);
                }
            }
            //将已添加的View全部移除并回收
            removeAndRecycleAllViews(recycler);
        }
        fillItems(recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // All views go to scrap, and fillItems re-adds the ones visible at the new offset.
        detachAndScrapAttachedViews(recycler);
        //限制在可滚动范围内
        final int rawScrollOffset = scrollOffset + dx;
        // At scrollOffset 900 with maxScrollOffset 1000, a dx of 200 becomes 100. The returned dx
        // is the distance RecyclerView treats as consumed.
        if (rawScrollOffset > maxScrollOffset) {
            dx -= rawScrollOffset - maxScrollOffset;
        } else if (rawScrollOffset < 0) {
            dx -= rawScrollOffset;
        }
        scrollOffset += dx;
        offsetChildrenHorizontal(-dx);
        fillItems(recycler, state);
        return dx;
    }

    public final void fillItems(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.isPreLayout()) {
            return;
        }
        //当前可见区域
        Rect displayFrame = new Rect(getPaddingLeft() + scrollOffset, getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight() + scrollOffset,
                getHeight() - getPaddingTop() - getPaddingBottom());
        Rect childFrame = new Rect();
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            childFrame.left = getDecoratedLeft(child);
            childFrame.top = getDecoratedTop(child);
            childFrame.right = getDecoratedRight(child);
            childFrame.bottom = getDecoratedBottom(child);
            //判断矩形是否相交
            if (!Rect.intersects(displayFrame, childFrame)) {
                removeAndRecycleView(child, recycler);
            }
        }
        //重新显示需要出现在屏幕的子View
        for (int index = 0; index < getItemCount(); ++index) {
            // getViewForPosition takes a matching view from scrap when it can, otherwise it binds
            // one.
            if (Rect.intersects(displayFrame, itemRects.get(index))) {
                final View scrap = recycler.getViewForPosition(index);
                addView(scrap);
                measureChildWithMargins(scrap, horizontalUsed, verticalUsed);
                final Rect frame = itemRects.get(index);
                // Subtracting scrollOffset puts the item on screen: a frame at x 1500 with
                // scrollOffset 1000 is drawn at 500.
                layoutDecorated(scrap,
                        frame.left - scrollOffset,
                        frame.top,
                        frame.right - scrollOffset,
                        frame.bottom);
            }
        }
    }

}
