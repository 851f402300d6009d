package utils

import android.content.Context
import android.content.res.Configuration

object ThemeUtils {
    /** Whether the context shows the dark (night) theme. */
    fun isNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
}
