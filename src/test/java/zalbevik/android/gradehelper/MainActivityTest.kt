/*
 * Drives MainActivity under Robolectric against the application's real repositories, checking the
 * weekly timetable grid, the options menu's editor launches and the section picked by an intent
 * extra. Each test seeds data through MyApplication's repositories first and only then builds the
 * activity with start, so the screen sees that data during setup. Launched editors are not run;
 * the tests read the intent the activity fired next and compare its entity_type and entity_id
 * extras.
 */
package zalbevik.android.gradehelper

import agenda.AgendaFragment
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import navigation.NavigationItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.presentation.timetable.TimetableFragment
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * setup() creates, starts and resumes the activity; the main looper is then idled so posted
     * work, such as loading and view updates, has run before a test reads any view.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Reads the grid as seven day columns, one TextView per entry; a cast fails if any of the
     * first seven children of timetable_layout is not a ViewGroup or holds a non-TextView child.
     */
    private fun MainActivity.columns(): List<List<TextView>> {
        val layout = findViewById<ViewGroup>(R.id.timetable_layout)
        return (0 until 7).map { day ->
            val column = layout.getChildAt(day) as ViewGroup
            (0 until column.childCount).map { column.getChildAt(it) as TextView }
        }
    }

    @Test
    fun timetableListsTheWeeksLessonsByDayAndOpensTheirEditors() = runBlocking {
        // Planner p holds weekly timetable t, and lesson l is tied to both ids.
        app.plannerRepository.insert(Planner("p", "School"))
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Main", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR,
            7, 1, null, null, null, null, emptyList(), emptyList(), null
        )))
        val lesson = Lesson("l", "p", "t", "Maths", 0, null, null, null, null)
        app.lessonRepository.insertLesson(lesson)
        // Every Tuesday (day index 1) at 08:00.
        val tuesday = LessonOccurrence("o", "l", LocalDate.now(), 1, -1, 480, 525, true, null, null, null)
        // The lesson is passed along with its occurrences; this single Tuesday occurrence is the
        // only one l has.
        app.occurrenceRepository.replaceOccurrences(listOf(tuesday), lesson)

        val activity = start().get()
        val columns = activity.columns()
        // The column index is found rather than fixed, and the header at that same index is then
        // checked to read Tue, so the column and header order are tested together.
        val day = columns.indexOfFirst { it.isNotEmpty() }
        // Only one column has entries, and it has exactly one.
        assertEquals(listOf(1), columns.map { it.size }.filter { it > 0 })
        assertTrue(columns[day][0].text.startsWith("Maths"))
        val dayNames = listOf(R.id.day_of_week_1, R.id.day_of_week_2, R.id.day_of_week_3, R.id.day_of_week_4,
            R.id.day_of_week_5, R.id.day_of_week_6, R.id.day_of_week_7)
        assertEquals("Tue", activity.findViewById<TextView>(dayNames[day]).text)

        // Tapping an existing lesson opens CommitActivity with entity_type 3, the same code the
        // new-lesson menu item sends below, plus the lesson's id in entity_id.
        columns[day][0].performClick()
        val lessonEditor = shadowOf(activity).nextStartedActivity
        assertEquals(CommitActivity::class.java.name, lessonEditor.component?.className)
        assertEquals(3, lessonEditor.getIntExtra("entity_type", -1))
        assertEquals("l", lessonEditor.getStringExtra("entity_id"))
        // The edit-timetable action sends entity_type 8, the code MarkAndTimetableScreensTest
        // passes to open the timetable settings screen.
        shadowOf(activity).clickMenuItem(R.id.action_edit_timetable)
        assertEquals(8, shadowOf(activity).nextStartedActivity.getIntExtra("entity_type", -1))
    }

    @Test
    fun aPlannerWithoutTimetableShowsAnEmptyWeek() {
        app.plannerRepository.insert(Planner("p", "School"))
        val activity = start().get()
        // With a planner but no timetable every column is empty, yet the seventh date cell in the
        // header still has text.
        assertTrue(activity.columns().all { it.isEmpty() })
        assertTrue(activity.findViewById<TextView>(R.id.dayOfMonth7).text.isNotEmpty())
    }

    @Test
    fun theOptionsMenuOpensEachNewEntrysEditorEmpty() {
        val activity = start().get()
        val entries = listOf(R.id.action_new_mark to 0, R.id.action_new_attendance to 1, R.id.action_new_subject to 2,
            R.id.action_new_lesson to 3, R.id.action_new_homework to 4, R.id.action_new_test to 5, R.id.action_new_event to 6)
        // nextStartedActivity hands back started intents one at a time in order, so taking one
        // right after each click pairs every menu item with the intent it fired.
        val started = entries.map { (item, _) -> shadowOf(activity).clickMenuItem(item); shadowOf(activity).nextStartedActivity }
        // Codes 0 to 6 follow the menu order: mark, attendance, subject, lesson, homework, test,
        // event.
        assertEquals(entries.map { CommitActivity::class.java.name to it.second }, started.map { it.component?.className to it.getIntExtra("entity_type", -1) })
        // New entries carry no entity_id, unlike the lesson-cell launch in the first test.
        assertTrue(started.none { it.hasExtra("entity_id") })

        // Two subjects saved from the menu's editor are listed in the Subjects section.
        runBlocking { app.plannerRepository.insert(Planner("p", "School")) }
        listOf("Maths", "Art").forEach { name ->
            val editor = Robolectric.buildActivity(CommitActivity::class.java, started[2]).setup().get()
            editor.findViewById<TextView>(R.id.name_field).text = name
            shadowOf(editor).clickMenuItem(R.id.action_save)
            // Idling after each save lets the write finish before the next editor is built and
            // before the Subjects screen reads its list.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // k_override_identifier carries a NavigationItem identifier; here it opens the Subjects
        // section directly.
        val subjects = start(Intent().putExtra("k_override_identifier", NavigationItem.SUBJECTS.identifier)).get()
        val list = subjects.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, list.adapter?.itemCount)
    }

    @Test
    fun theWidgetExtraOpensItsSectionOnStartAndOnNewIntent() {
        val controller = start(Intent().putExtra("k_override_identifier", NavigationItem.AGENDA.identifier))
        val navigation = controller.get().findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // The extra's identifier is compared straight against selectedItemId, so each
        // NavigationItem identifier doubles as its bottom navigation item id.
        assertEquals(NavigationItem.AGENDA.identifier, navigation.selectedItemId)
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.main_container) is AgendaFragment)

        // newIntent delivers the intent to the running activity instead of building a new one; the
        // looper is idled so the fragment swap has been committed before the checks.
        controller.newIntent(Intent().putExtra("k_override_identifier", NavigationItem.TIMETABLE.identifier))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NavigationItem.TIMETABLE.identifier, navigation.selectedItemId)
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.main_container) is TimetableFragment)
    }
}
