package utils

import android.content.Context
import android.content.res.Configuration
import preferences.PreferencesHelper

object ThemeUtils {
    /** Whether the context shows the dark (night) theme. */
    fun isNightMode(context: Context): Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Whether the user chose the pure-black (AMOLED) dark theme. */
    fun isAmoledModeEnabled(context: Context): Boolean =
        PreferencesHelper.getPreferences(context).getBoolean("pref_amoled", false)
}
