package zalbevik.android.gradehelper

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.presentation.timetable.TimetableFragment

/** Starts the app as a phone's launcher does and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsTheSectionsAndTheTimetable() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val texts = visibleTexts(activity.window.decorView)
        // The options menu as the action bar's overflow would list it, the section's items included.
        val options = PopupMenu(activity, activity.window.decorView).menu
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options)
        val menu = (0 until options.size()).map { options.getItem(it).title.toString() }
        println("Screen of ${type.simpleName}:")
        texts.forEach { println("  $it") }
        println("Menu: ${menu.joinToString(" | ")}")

        assertTrue(texts.containsAll(listOf("Agenda", "Timetable", "Subjects", "Grades")))
        val screen = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.main_container)
        assertTrue(screen is TimetableFragment)
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
