/*
 * Opens the private preferences file named after the package, the same file the framework's
 * default preferences use.
 */
package preferences

import android.content.Context
import android.content.SharedPreferences

/** The app's default shared preferences, `<package>_preferences`. */
object PreferencesHelper {
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
}
