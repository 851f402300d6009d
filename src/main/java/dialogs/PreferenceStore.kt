package dialogs

import android.content.Context
import preferences.PreferencesHelper

/** Whether a hint dialog is still shown; a key never set reads as SHOW. */
object PreferenceStore {
    enum class PreferenceValue { SHOW, HIDDEN }

    fun get(context: Context, key: String): PreferenceValue =
        PreferenceValue.valueOf(PreferencesHelper.getPreferences(context).getString(key, null) ?: PreferenceValue.SHOW.name)

    fun set(context: Context, key: String, value: PreferenceValue) =
        PreferencesHelper.getPreferences(context).edit().putString(key, value.name).apply()
}
