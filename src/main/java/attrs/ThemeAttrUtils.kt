/*
 * Resolves theme attributes to colour ints.
 */
package attrs

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

object ThemeAttrUtils {
    /** The colour the context's theme gives [attr]. */
    @ColorInt
    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // A referenced colour resource is read through getColor; otherwise the raw data is
        // returned, which stays 0 if the attribute did not resolve.
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }
}
