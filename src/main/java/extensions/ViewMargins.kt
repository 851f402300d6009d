package extensions

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.core.view.updateLayoutParams

/** Sets the start margin, when the view's layout params have margins. */
fun View.setMarginStart(px: Int) {
    if (layoutParams is ViewGroup.MarginLayoutParams) updateLayoutParams<ViewGroup.MarginLayoutParams> { marginStart = px }
}

/** Fades the background from its colour (transparent without one) to [to]. */
fun View.animateBackgroundColor(@ColorInt to: Int) {
    val from = (background as? ColorDrawable)?.color ?: Color.TRANSPARENT
    ValueAnimator.ofArgb(from, to).apply { addUpdateListener { setBackgroundColor(it.animatedValue as Int) } }.start()
}
