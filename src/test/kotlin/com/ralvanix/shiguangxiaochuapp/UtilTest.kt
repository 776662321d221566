/*
 * Checks three custom view helpers on their own, without starting the app. recyclerOf builds a 400
 * by 400 list of full-width items, each 40 px tall, and lays it out at once, so offsets, item
 * rects and scroll positions can be read directly. The grid decoration and horizontal pager tests
 * compare exact pixel rectangles and scroll offsets. The progress ring test reads pixels of a real
 * bitmap drawn in native graphics mode.
 */
package com.ralvanix.shiguangxiaochuapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvanix.shiguangxiaochuapp.cookbook.ui.home.GridSpacingItemDecoration
import com.ralvanix.shiguangxiaochuapp.util.HorizontalLayoutManager
import com.ralvanix.shiguangxiaochuapp.util.MyCircleProgress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Items have no content; only their count and their 40 px height matter to the tests.
     */
    private fun recyclerOf(count: Int, manager: RecyclerView.LayoutManager) = RecyclerView(context).apply {
        layoutManager = manager
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                View(parent.context).apply { layoutParams = RecyclerView.LayoutParams(-1, 40) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
            override fun getItemCount() = count
        }
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 400)
    }

    @Test
    fun `grid spacing gives every cell its share by column and edge`() {
        val decoration = GridSpacingItemDecoration(2, 12, true)
        val list = recyclerOf(4, GridLayoutManager(context, 2)).apply { addItemDecoration(decoration) }
        val offsets = (0 until 3).map { i ->
            Rect().also { decoration.getItemOffsets(it, list.getChildAt(i), list, RecyclerView.State()) }
        }
        // With 2 columns and spacing 12, the first column gets 12 left and 6 right and the second
        // gets 6 left and 12 right. Adjacent cells therefore meet with 12 between them. Only the
        // first row gets a top offset, so the cell at index 2 has top 0.
        assertEquals(listOf(Rect(12, 12, 6, 12), Rect(6, 12, 12, 12), Rect(12, 0, 6, 12)), offsets)

        val inner = Rect().also { GridSpacingItemDecoration(2, 12, false).applyOffsets(it, 3) }
        // Without edges, index 3 in column 1 gets 6 on the left, 0 on the right and 12 on top,
        // since it is not in the first row.
        assertEquals(Rect(6, 12, 0, 0), inner)
        val removed = Rect(1, 1, 1, 1).also { decoration.applyOffsets(it, RecyclerView.NO_POSITION) }
        // For NO_POSITION, such as a removed item, the offsets are reset to zero even if the rect
        // held values.
        assertEquals(Rect(), removed)
    }

    @Test
    fun `horizontal layout manager lays items out by page and clamps scrolling`() {
        val manager = HorizontalLayoutManager().apply { columnCount = 2; rowCount = 2; itemsPerPage = 4 }
        val list = recyclerOf(10, manager)
        // 10 items at 4 per page make 3 pages, and 3 pages of 400 px give the 1200 px range.
        assertEquals(3, manager.pageCount)
        assertEquals(1200, list.computeHorizontalScrollRange())
        fun shown() = (0 until list.childCount).map { list.getChildAdapterPosition(list.getChildAt(it)) }.sorted()
        assertEquals((0..3).toList(), shown())
        // Item 3 is in the second column and second row of page one: x 200 to 400, y 200 to 240.
        assertEquals(Rect(200, 200, 400, 240), manager.itemRects.get(3))

        // Scrolling one page width shows page two, items 4 to 7.
        list.scrollBy(400, 0)
        assertEquals((4..7).toList(), shown())
        list.scrollBy(10_000, 0)
        // An overscroll stops at 1200 - 400 = 800, where the last page shows only items 8 and 9.
        assertEquals(800, list.computeHorizontalScrollOffset())
        assertEquals(listOf(8, 9), shown())
        list.scrollBy(-10_000, 0)
        // Scrolling back past the start stops at 0.
        assertEquals(0, list.computeHorizontalScrollOffset())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun `circle progress draws the done part in the main colour over the ring`() {
        val view = MyCircleProgress(context).apply { progress = 50 }
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 400)
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // Real pixel colours are available only because this test runs in NATIVE graphics mode.
        view.draw(Canvas(bitmap))
        // From the bottom, clockwise half way: the left of the ring is done, the right is not.
        assertEquals(context.getColor(R.color.main_color), bitmap.getPixel(30, 200))
        assertEquals(context.getColor(R.color.circle_bg), bitmap.getPixel(370, 200))
    }
}
