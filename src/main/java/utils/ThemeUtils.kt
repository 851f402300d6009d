package utils

import android.content.Context
import preferences.PreferencesHelper

object ThemeUtils {
    /** Whether the user chose the pure-black (AMOLED) dark theme. */
    fun isAmoledModeEnabled(context: Context): Boolean =
        PreferencesHelper.getPreferences(context).getBoolean("pref_amoled", false)
}
