/*
 * Gives the Glance font families used for widget titles and body text; neither method reads its
 * context.
 */
package zalbevik.android.gradehelper.utilities

import android.content.Context
import androidx.glance.text.FontFamily

/** The fonts of the home-screen widgets. */
object FontUtils {
    fun titleFont(context: Context): FontFamily = FontFamily("sans-serif-medium")

    fun bodyFont(context: Context): FontFamily = FontFamily.SansSerif
}
