/*
 * Drives the grades and subjects sections of MainActivity, and SubjectActivity, under Robolectric
 * against data saved straight into the app's repositories. Most tests seed planner "p" with two
 * terms, save subjects and marks through the helpers, then open a section by passing its
 * identifier in the launch intent. Rows are read by binding every adapter position into fresh view
 * holders, so assertions do not depend on which rows were laid out. Each click or data change is
 * followed by idle(), so work posted to the main looper has run before anything is read back.
 */
package zalbevik.android.gradehelper

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.sheets.GradeDetailFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import model.Mark
import navigation.NavigationItem
import preferences.PreferencesHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystemChooserActivity

@RunWith(RobolectricTestRunner::class)
class SubjectsScreensTest {
    /**
     * The application object owns the repositories that the helpers write to and the screens read
     * from.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val today = LocalDate.now()
    /**
     * Autumn spans 30 days on either side of today, so it is the current term; spring starts 60
     * days ahead and never contains today. Autumn's id 1 is the value the grades screen later
     * passes as the term extra.
     */
    private val autumn = Term(1, "p", "Autumn", today.minusDays(30), today.plusDays(30))
    private val spring = Term(2, "p", "Spring", today.plusDays(60), today.plusDays(120))

    /**
     * Runs every task queued on the main looper; without it, work posted after a click or a save
     * has not run yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Saves at once and returns the subject; its id is "id" plus the name, e.g. "idMaths", which
     * later assertions look up.
     */
    private fun subject(name: String, color: Int, vararg terms: Term) =
        Subject("id$name", "p", null, null, terms.toList(), name, color, null, null, null).also { app.subjectRepository.save(it) }

    /**
     * The mark id joins the subject id and the value's text, so 6.0 on Maths becomes "idMaths6.0";
     * the date is today minus daysAgo, which the sort options below depend on.
     */
    private fun mark(subject: Subject, term: Term, value: Double, daysAgo: Long) = app.gradeRepository.addMark(
        Mark("${subject.id}$value", null, subject, term, value, 100.0, Mark.Category.WRITTEN, "", today.minusDays(daysAgo), LocalDateTime.now())
    )

    /**
     * Planner "p" is the planner id that the subject and term helpers use; both terms are stored
     * together by replaceAll.
     */
    private fun planner() = runBlocking {
        app.plannerRepository.insert(Planner("p", "School"))
        app.termRepository.replaceAll(listOf(autumn, spring))
    }

    /**
     * The override extra makes MainActivity open on the given section; setup() takes it through
     * create, start and resume before the looper is drained.
     */
    private fun open(section: NavigationItem) = Robolectric.buildActivity(
        MainActivity::class.java, Intent().putExtra("k_override_identifier", section.identifier)
    ).setup().get().also { idle() }

    /**
     * The section's fragment; the !! fails the test if the container holds nothing.
     */
    private fun MainActivity.screen(): Fragment = supportFragmentManager.findFragmentById(R.id.main_container)!!

    /** Every row of the section's list, bound as the list binds them (laid out or not). */
    @Suppress("UNCHECKED_CAST")
    private fun MainActivity.rows(): List<View> = findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        (0 until adapter.itemCount).map { adapter.createViewHolder(list, 0).apply { adapter.bindViewHolder(this, it) }.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Screens use one of two empty-view ids; single() requires exactly one of them to exist, so a
     * layout with both or neither fails here.
     */
    private fun MainActivity.emptyShown() =
        listOfNotNull(findViewById(R.id.empty_layout), findViewById<View>(R.id.empty_state)).single().visibility == View.VISIBLE

    /** Picks a row as the user does: a touch first, so the screen takes the selection as the user's. */
    private fun MainActivity.pickTerm(spinnerId: Int, position: Int) {
        val spinner = findViewById<Spinner>(spinnerId)
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        spinner.setSelection(position)
        idle()
    }

    @Test
    fun gradesListTheMarksOfTodaysTermBySubjectAndOpenTheirScreens() {
        planner()
        val art = subject("Art", 0, autumn)
        val maths = subject("Maths", 0, autumn, spring)
        mark(maths, autumn, 8.0, 1)
        mark(art, autumn, 6.0, 2)
        mark(maths, spring, 9.0, 0)
        // Maths's spring mark is dated today, but only autumn contains today, so the screen should
        // open on autumn and leave that mark out.
        val activity = open(NavigationItem.GRADES)

        assertEquals("Autumn", activity.findViewById<Spinner>(R.id.spinner_term).selectedItem)
        assertFalse(activity.emptyShown())
        // One row per subject with its autumn mark, Art 6 before Maths 8.
        assertEquals(listOf("Art" to "6", "Maths" to "8"), activity.rows().map { it.text(R.id.subject) to it.text(R.id.value) })
        // Tapping the subject name opens SubjectActivity with the subject's name, not its id, and
        // autumn's id 1 as the term.
        activity.rows()[0].findViewById<View>(R.id.subject).performClick()
        val subjectScreen = shadowOf(activity).nextStartedActivity
        assertEquals(SubjectActivity::class.java.name, subjectScreen.component?.className)
        assertEquals("Art", subjectScreen.getStringExtra("key_subject"))
        assertEquals(1L, subjectScreen.getLongExtra("key_term", 0))

        // A tap elsewhere on the row opens the mark's detail sheet as a child fragment of the
        // grades screen, not a new activity.
        activity.rows()[1].performClick()
        idle()
        val sheet = activity.screen().childFragmentManager.fragments.single() as GradeDetailFragment
        assertEquals("8", sheet.requireView().findViewById<TextView>(R.id.tv_grade).text)

        shadowOf(activity).clickMenuItem(R.id.action_grading_systems)
        assertEquals(GradingSystemChooserActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun eachGradeRowShowsItsSubjectsFirstMarkInTheSortOrderAndOpensEditsAndDeletesThatMark() {
        planner()
        val art = subject("Art", 0, autumn)
        val maths = subject("Maths", 0, autumn)
        // Art has 9 from two days ago and 4 from five days ago; Maths has 6 from one day ago and 8
        // from four days ago, so each sort option yields a different pair.
        mark(art, autumn, 9.0, 2)
        mark(art, autumn, 4.0, 5)
        mark(maths, autumn, 6.0, 1)
        mark(maths, autumn, 8.0, 4)
        val grades = open(NavigationItem.GRADES)
        fun rows() = grades.rows().map { it.text(R.id.subject) to it.text(R.id.value) }
        // Takes the most recently added detail sheet, since earlier ones may still be attached.
        fun sheet() = grades.screen().childFragmentManager.fragments.filterIsInstance<GradeDetailFragment>().last()

        // Expected rows for sort options 0 to 4 in turn; e.g. option 3 shows each subject's higher
        // mark (9 and 8), option 4 the lower (4 and 6), and option 1 alone puts Maths first.
        val orders = listOf(listOf("Art" to "9", "Maths" to "6"), listOf("Maths" to "6", "Art" to "9"),
            listOf("Art" to "4", "Maths" to "8"), listOf("Art" to "9", "Maths" to "8"), listOf("Art" to "4", "Maths" to "6"))
        orders.forEachIndexed { option, order ->
            shadowOf(grades).clickMenuItem(R.id.action_sort)
            // The sort menu is a single-choice MaterialDialog; checking an item and pressing the
            // positive button applies it.
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.checkItem(option)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            idle()
            assertEquals(order, rows())
            // Each row's sheet must show that row's mark, so the sheets follow the sort order too.
            order.indices.forEach { row ->
                grades.rows()[row].performClick()
                idle()
                assertEquals(order[row].second, sheet().requireView().findViewById<TextView>(R.id.tv_grade).text)
            }
        }

        // The loop ends on option 4 with row 1 tapped, so this sheet shows Maths 6 and editing
        // passes its id "idMaths6.0".
        sheet().requireView().findViewById<View>(R.id.btn_edit).performClick()
        assertEquals("idMaths6.0", shadowOf(grades).nextStartedActivity.getStringExtra("entity_id"))
        // Delete asks through an AlertDialog; after confirming, the mark is gone from the
        // repository and Maths falls back to its other mark, 8.
        sheet().requireView().findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(app.gradeRepository.find("idMaths6.0"))
        assertEquals(listOf("Art" to "4", "Maths" to "8"), rows())
    }

    @Test
    fun theTermSpinnersFilterBothLists() {
        planner()
        val art = subject("Art", 0, autumn)
        val bio = subject("Bio", 0, autumn)
        val maths = subject("Maths", 0, autumn, spring)
        mark(art, autumn, 9.0, 2)
        mark(bio, autumn, 4.0, 3)
        mark(maths, autumn, 6.0, 1)
        mark(maths, spring, 7.0, 0)
        val grades = open(NavigationItem.GRADES)
        fun values() = grades.rows().map { it.text(R.id.value) }

        // Spinner position 0 covers every term, with one value per subject; Maths shows its spring
        // 7 rather than its autumn 6.
        grades.pickTerm(R.id.spinner_term, 0)
        assertEquals(listOf("9", "4", "7"), values())
        // Position 2 selects spring, where only Maths has a mark.
        grades.pickTerm(R.id.spinner_term, 2)
        assertEquals(listOf("7"), values())

        // The subjects section opens on autumn; Drama is saved after it opens and belongs only to
        // spring, so the first list leaves it out.
        val subjects = open(NavigationItem.SUBJECTS)
        fun names() = subjects.rows().map { it.text(R.id.name) }
        subject("Drama", 0, spring)
        idle()
        assertEquals(listOf("Art", "Bio", "Maths"), names())
        // Drama appears once spring is picked, with no reopen; position 0 then lists all four
        // subjects.
        subjects.pickTerm(R.id.spinner, 2)
        assertEquals(listOf("Drama", "Maths"), names())
        subjects.pickTerm(R.id.spinner, 0)
        assertEquals(listOf("Art", "Bio", "Drama", "Maths"), names())
    }

    @Test
    fun subjectsListThePlannersSubjectsWithTheirColourAndOpenTheirEditors() {
        planner()
        // The stored colour reaches the row's colour view as a ColorDrawable with the same int.
        subject("Maths", 0xFF2196F3.toInt(), autumn)
        val activity = open(NavigationItem.SUBJECTS)
        val row = activity.rows().single()
        assertEquals("Maths", row.text(R.id.name))
        assertFalse(activity.emptyShown())
        assertEquals(0xFF2196F3.toInt(), (row.findViewById<View>(R.id.color).background as ColorDrawable).color)

        // Unlike the grades row, this row passes the subject's id, "idMaths", as key_subject.
        row.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(SubjectActivity::class.java.name, details.component?.className)
        assertEquals("idMaths", details.getStringExtra("key_subject"))
        // The edit and the notes buttons both open CommitActivity with the same entity type and
        // the subject id.
        for (button in listOf(R.id.btn_edit, R.id.btn_notes)) {
            row.findViewById<View>(button).performClick()
            val editor = shadowOf(activity).nextStartedActivity
            assertEquals(CommitActivity::class.java.name, editor.component?.className)
            assertEquals(2, editor.getIntExtra("entity_type", -1))
            assertEquals("idMaths", editor.getStringExtra("entity_id"))
        }
    }

    @Test
    fun deletingASubjectAsksFirstThenDropsItWithItsMarks() {
        planner()
        val maths = subject("Maths", 0, autumn)
        mark(maths, autumn, 8.0, 1)
        // Lessons l1 and l2 belong to Maths and l3 to no subject; each gets one occurrence today,
        // "o" plus the lesson id.
        listOf("l1" to maths, "l2" to maths, "l3" to null).forEach { (id, subject) ->
            val lesson = Lesson(id, "p", "t", id, 0, null, null, subject, null)
            runBlocking { app.lessonRepository.insertLesson(lesson) }
            runBlocking { app.occurrenceRepository.replaceOccurrences(listOf(LessonOccurrence("o$id", id, today, 0, -1, 480, 525, true, null, null, null)), lesson) }
        }
        val activity = open(NavigationItem.SUBJECTS)
        // Delete first shows a confirmation, and the subject stays stored until its positive
        // button is pressed.
        activity.rows().single().findViewById<View>(R.id.btn_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Maths", app.subjectRepository.find("idMaths")?.name)

        // Confirming removes the subject, its mark, lessons l1 and l2 and their occurrences, keeps
        // l3 and ol3, and leaves the list empty with the empty view shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(app.subjectRepository.find("idMaths"))
        assertTrue(runBlocking { app.gradeRepository.readAll() }.isEmpty())
        assertEquals(listOf("l3"), runBlocking { app.lessonRepository.readAll() }.map { it.id })
        assertEquals(listOf("ol3"), runBlocking { app.occurrenceRepository.readAll() }.map { it.id })
        assertTrue(activity.rows().isEmpty() && activity.emptyShown())
    }

    @Test
    fun bothSectionsShowTheEmptyStateWithoutPlannerOrItems() {
        // Both sections show their empty view with no planner at all, and again with a planner but
        // no subjects or marks.
        assertTrue(open(NavigationItem.GRADES).emptyShown())
        assertTrue(open(NavigationItem.SUBJECTS).emptyShown())
        planner()
        assertTrue(open(NavigationItem.GRADES).emptyShown())
        assertTrue(open(NavigationItem.SUBJECTS).emptyShown())
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onAWideScreenASubjectOpensInThePaneAndSubjectActivityShowsTheTermsMarks() {
        // sw600dp selects the two-pane layout, where a subject opens in detail_container instead
        // of a new activity.
        planner()
        val maths = subject("Maths", 0, autumn, spring)
        mark(maths, autumn, 8.0, 1)
        mark(maths, spring, 5.0, 0)
        val activity = open(NavigationItem.SUBJECTS)
        val pane = activity.findViewById<ViewGroup>(R.id.detail_container)
        assertEquals(View.GONE, pane.visibility)
        activity.rows().single().performClick()
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.VISIBLE, pane.visibility)
        assertEquals(3, (pane.getChildAt(0) as ListView).adapter.count) // the name, then both marks

        // LETTERS switches the grading system that SubjectActivity renders marks with; commit()
        // writes it before the activity starts.
        PreferencesHelper.getPreferences(app).edit().putString("grading_system", "LETTERS").commit()
        // Given the subject name and term id 1, SubjectActivity lists only the autumn mark.
        val intent = Intent(app, SubjectActivity::class.java).putExtra("key_subject", "Maths").putExtra("key_term", 1L)
        val screen = Robolectric.buildActivity(SubjectActivity::class.java, intent).setup().get().also { idle() }
        assertEquals("Maths", screen.title)
        // The activity's content is a single ListView, with the subject name at position 0.
        val list = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertEquals(2, list.adapter.count) // the name, then the autumn mark
        assertFalse(list.adapter.getItem(1).toString(), list.adapter.getItem(1).toString().contains("null")) // 8 has no letter
        // Tapping the mark row opens GradeDetailFragment inside the activity's one fragment.
        list.performItemClick(list.getChildAt(1), 1, 0)
        idle()
        assertTrue(screen.supportFragmentManager.fragments.single().childFragmentManager.fragments.single() is GradeDetailFragment)
    }
}
