/*
 * Starts the app the way the launcher would and walks its view tree to collect the text a user
 * could read. The first test resolves the launch activity from the package manager and prints its
 * visible texts and options menu. It then checks that the four section labels and the timetable
 * screen appear. The second test stores one planner with a timetable, lesson, term, subject, mark
 * and event. It then selects each bottom-navigation section in turn and checks that each screen
 * shows the stored item.
 */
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
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import model.Mark
import navigation.NavigationItem
import zalbevik.android.gradehelper.presentation.timetable.TimetableFragment
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

/** Starts the app as a phone's launcher does and prints what its screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherShowsTheSectionsAndTheTimetable() {
        val context = RuntimeEnvironment.getApplication()
        // The launch intent's component names the activity class, which is loaded by name, so the
        // test follows whatever activity the app declares for launch.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Idling settles fragments and posted work before the screen is read.
        shadowOf(Looper.getMainLooper()).idle()

        val texts = visibleTexts(activity.window.decorView)
        // The options menu as the action bar's overflow would list it, the section's items included.
        val options = PopupMenu(activity, activity.window.decorView).menu
        // The popup only supplies an empty Menu; the activity fills it as it would for the
        // overflow.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options)
        val menu = (0 until options.size()).map { options.getItem(it).title.toString() }
        println("Screen of ${type.simpleName}:")
        texts.forEach { println("  $it") }
        println("Menu: ${menu.joinToString(" | ")}")

        // These are the bottom navigation labels; containsAll ignores whatever else is on screen.
        assertTrue(texts.containsAll(listOf("Agenda", "Timetable", "Subjects", "Grades")))
        val screen = (activity as FragmentActivity).supportFragmentManager.findFragmentById(R.id.main_container)
        // The main container must hold the timetable fragment right after launch.
        assertTrue(screen is TimetableFragment)
    }

    @Test
    fun eachSectionShowsItsScreenOnStoredData() = runBlocking {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        val today = LocalDate.now()
        app.plannerRepository.insert(Planner("p", "School"))
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Main", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR,
            7, 1, null, null, null, null, emptyList(), emptyList(), null
        )))
        // The lesson is stored before its occurrences, since the repository test shows
        // replaceOccurrences returns false for a lesson not yet stored.
        val lesson = Lesson("l", "p", "t", "Maths lesson", 0, null, null, null, null)
        app.lessonRepository.insertLesson(lesson)
        app.occurrenceRepository.replaceOccurrences(
            listOf(LessonOccurrence("o", "l", today, 1, -1, 480, 525, true, null, null, null)), lesson
        )
        // The term spans today, so the mark and the event dated around today fall inside it.
        val term = Term(1, "p", "Autumn", today.minusDays(30), today.plusDays(30))
        app.termRepository.insert(term)
        val subject = Subject("s", "p", null, null, listOf(term), "Biology", 0, null, null, null)
        app.subjectRepository.save(subject)
        app.gradeRepository.addMark(Mark("m", null, subject, term, 8.0, 100.0, Mark.Category.ORAL, "", today, LocalDateTime.now()))
        app.eventRepository.insert(LessonEvent("e", "p", "Read chapter 3", today.plusDays(1), null, null, null, false, false, subject, null))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Setting selectedItemId switches the section like a tap. Idling lets the new screen draw
        // before its texts are joined, and associateWith keeps one text per section.
        val shown = NavigationItem.values().associateWith { section ->
            navigation.selectedItemId = section.identifier
            shadowOf(Looper.getMainLooper()).idle()
            visibleTexts(activity.window.decorView).joinToString("\n")
        }
        assertTrue(shown.getValue(NavigationItem.TIMETABLE).contains("Maths lesson"))
        assertTrue(shown.getValue(NavigationItem.AGENDA).contains("Read chapter 3"))
        assertTrue(shown.getValue(NavigationItem.SUBJECTS).contains("Biology"))
        // Both the subjects and the grades screens must show the subject's name.
        assertTrue(shown.getValue(NavigationItem.GRADES).contains("Biology"))
    }

    /**
     * Depth-first walk: a hidden view drops its whole subtree, text views give their non-blank
     * text, and groups join their children's texts in order. Any other view adds nothing.
     */
    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
