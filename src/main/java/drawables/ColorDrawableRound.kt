package drawables

import android.graphics.drawable.GradientDrawable

/** A circle filled with [color]. */
class ColorDrawableRound(color: Int) : GradientDrawable() {
    init {
        shape = OVAL
        setColor(color)
    }
}
