/*
 * Draws one 8dp grey circle per page of a ViewPager2, the selected page's dot fully opaque.
 * attachTo hooks page selection and adapter changes, and each redraw clears the row and rebuilds
 * it.
 */
package pager

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

/** A dot per page of a pager; the current page's dot is opaque. */
class DotsIndicator(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun attachTo(pager: ViewPager2) {
        gravity = Gravity.CENTER
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = showDots(pager)
        })
        // Only the adapter set at attach time is observed. Only onChanged is overridden, so range
        // notifications such as item inserts do not redraw.
        pager.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = showDots(pager)
        })
        showDots(pager)
    }

    private fun showDots(pager: ViewPager2) {
        removeAllViews()
        // At density 3 a dot is 24px, and the 12px margins on each side leave 24px between dots.
        val size = (8 * resources.displayMetrics.density).toInt()
        // With a null adapter or zero items the row stays empty.
        repeat(pager.adapter?.itemCount ?: 0) { page ->
            val dot = View(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF757575.toInt()) }
                alpha = if (page == pager.currentItem) 1f else 0.3f
            }
            addView(dot, LayoutParams(size, size).apply { setMargins(size / 2, 0, size / 2, 0) })
        }
    }
}
