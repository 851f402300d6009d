/*
 * Styles card-like views in pixels: a rounded-top background colour and a top margin.
 */
package utils

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import uiutils.Dimensions

object ViewInsetUtils {
    /** Gives [view] a background of [color] with rounded top corners. */
    fun applyCardBackground(view: View, @ColorInt color: Int) {
        // 16 dp at the system display density; at density 2.0 this is 32 px.
        val r = Dimensions.dpToPx(16).toFloat()
        view.background = GradientDrawable().apply {
            setColor(color)
            // The array holds one x,y radius pair per corner, top-left, top-right, bottom-right,
            // bottom-left, so only the top corners are rounded.
            cornerRadii = floatArrayOf(r, r, r, r, 0f, 0f, 0f, 0f)
        }
    }

    fun applyTopMargin(lp: ViewGroup.MarginLayoutParams, px: Int) {
        lp.topMargin = px
    }
}
