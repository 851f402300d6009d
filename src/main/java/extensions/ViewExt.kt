/*
 * Small view helpers: padding setters that change one side and leave the other three as they are,
 * and a routine that colours an activity's status and navigation bars and sets their icon style.
 */
package extensions

import android.app.Activity
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.view.WindowCompat
import androidx.core.view.updatePadding
import androidx.core.view.updatePaddingRelative

fun View.setPaddingTop(px: Int) = updatePadding(top = px)

fun View.setPaddingBottom(px: Int) = updatePadding(bottom = px)

fun View.setPaddingLeft(px: Int) = updatePadding(left = px)

fun View.setPaddingRight(px: Int) = updatePadding(right = px)

/**
 * Relative padding: start is the left side in left-to-right layouts and the right side in
 * right-to-left ones.
 */
fun View.setPaddingStart(px: Int) = updatePaddingRelative(start = px)

/** Colours the status and navigation bars; [lightBars] gives them dark icons. */
fun updateSystemBars(activity: Activity, lightBars: Boolean, @ColorInt color: Int) {
    activity.window.statusBarColor = color
    activity.window.navigationBarColor = color
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        isAppearanceLightStatusBars = lightBars
        isAppearanceLightNavigationBars = lightBars
    }
}
