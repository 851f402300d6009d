/*
 * Reaches into ViewPager2's inner RecyclerView, its first child, to let neighbouring pages show at
 * the sides or to turn off overscroll.
 */
package pager

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2

/** Lets the neighbouring pages show [startDp] and [endDp] wide at the sides, [marginDp] apart. */
fun setPagePeek(pager: ViewPager2, startDp: Int, endDp: Int, marginDp: Int) {
    val density = pager.resources.displayMetrics.density
    (pager.getChildAt(0) as RecyclerView).apply {
        setPaddingRelative((startDp * density).toInt(), 0, (endDp * density).toInt(), 0)
        // Pages then draw inside the padding, so neighbours show in the gap.
        clipToPadding = false
    }
    pager.setPageTransformer(MarginPageTransformer((marginDp * density).toInt()))
}

fun disableOverScroll(pager: ViewPager2) {
    pager.getChildAt(0).overScrollMode = View.OVER_SCROLL_NEVER
}
