package bj

import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt
import uiutils.Dimensions

/** Rounded badge of [color] behind a grade. */
class ScoreBackground(@ColorInt color: Int) : GradientDrawable() {
    init {
        setColor(color)
        cornerRadius = Dimensions.dpToPx(8).toFloat()
    }
}
