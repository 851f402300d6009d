package uiutils

import android.content.res.Resources
import kotlin.math.roundToInt

object Dimensions {
    /** [dp] in pixels of the system display. */
    fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).roundToInt()
}
