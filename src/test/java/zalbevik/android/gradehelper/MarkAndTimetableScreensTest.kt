/*
 * Runs CommitActivity, opened with an entity_type code and an optional entity_id, as the mark
 * editor (type 0) and the timetable settings screen (type 8), and checks what each writes back to
 * the repositories. Helpers wrap the Robolectric steps: every click, save and list pick is
 * followed by idle, which advances the main looper clock 100 ms and runs the tasks then due.
 * Dialogs are found through ShadowDialog's latest dialog, so a helper always acts on the one
 * opened last. The sharing controls are Compose content reached through its semantics tree, and
 * sharing state sits in CollaborativeServer.timetables and FirebaseAuth's current user, both reset
 * by signOut after each test.
 */
package zalbevik.android.gradehelper

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.checkbox.getCheckBoxPrompt
import com.afollestad.materialdialogs.internal.list.PlainListDialogAdapter
import com.afollestad.materialdialogs.list.checkItem
import com.afollestad.materialdialogs.list.getListAdapter
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import firestore.CollaborativeServer
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import model.Mark
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import preferences.PreferencesHelper
import scheduling.ScheduleUtils
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class MarkAndTimetableScreensTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val today = LocalDate.now()
    /**
     * Subject s belongs to planner p; each test that saves it inserts planner p itself first.
     */
    private val subject = Subject("s", "p", null, null, null, "Maths", 1, null, null, null)

    @After
    fun signOut() {
        FirebaseAuth.getInstance().currentUser = null
        // Clears the shared timetable map so one test's sharing setup does not carry into the
        // next.
        CollaborativeServer.timetables.value = emptyMap()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun start(type: Int, id: String? = null): CommitActivity {
        // Without entity_id the editor opens a new, empty entry; with it, the stored entry of that
        // id, as the edited-mark test shows.
        val intent = Intent(app, CommitActivity::class.java).putExtra("entity_type", type)
        id?.let { intent.putExtra("entity_id", it) }
        return Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Saving goes through the action_save menu item; in the mark editor the view named btn_save
     * opens a dialog instead.
     */
    private fun CommitActivity.save() = shadowOf(this).clickMenuItem(R.id.action_save).also { idle() }

    private fun CommitActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun CommitActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun CommitActivity.edit(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun dialog() = ShadowDialog.getLatestDialog()

    /** Picks row [index] of the latest list dialog. */
    private fun pick(index: Int) = (dialog() as MaterialDialog).run {
        // A plain list takes the tap on its row directly; a single-choice list needs the row
        // checked and then the positive button pressed before the choice counts.
        if (getListAdapter() is PlainListDialogAdapter) (getListAdapter() as PlainListDialogAdapter).itemClicked(index)
        else checkItem(index).also { getActionButton(WhichButton.POSITIVE).performClick() }
        idle()
    }

    /**
     * Collects text depth-first in child order; EditText extends TextView, so typed field text is
     * included too.
     */
    private fun View.texts(): List<String> =
        if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else listOfNotNull((this as? TextView)?.text?.toString())

    /**
     * Presses OK on the latest dialog, which has to be an AppCompat AlertDialog for the cast to
     * succeed.
     */
    private fun confirm() = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick().also { idle() }

    /** The Compose nodes of the timetable screen's info and bottom bar. */
    private fun CommitActivity.nodes(): List<SemanticsNode> {
        // Parent comes before its children in the flattened list.
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        // Each ComposeView's first child is its Compose root, whose semanticsOwner exposes the
        // tree; both areas are walked so the info panel's and bottom bar's labels can be searched
        // together.
        return listOf(R.id.compose_info, R.id.compose_bottom).flatMap {
            (findViewById<ComposeView>(it).getChildAt(0) as ViewRootForTest).semanticsOwner.rootSemanticsNode.all()
        }
    }

    /**
     * A node's Text property is a list, so it can yield several strings; nodes without text yield
     * none.
     */
    private fun CommitActivity.labels() = nodes().flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

    private fun CommitActivity.tap(label: String) {
        // Taps the first node whose text matches exactly; first() throws when no label matches,
        // and reading OnClick throws when that node has no click action.
        nodes().first { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { it.text == label } }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /**
     * Publishes one shared weekly timetable c with the given owner and member uids, inserts its
     * planner p and stores c as the selected timetable, so start(8) opens on it.
     */
    private fun share(owner: String, vararg members: String) {
        CollaborativeServer.timetables.value = mapOf("c" to CollaborativeTimetable(
            "c", "p", "Shared", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR, 5, 1, null,
            null, null, null, emptyList(), emptyList(), "c", null, owner, members.toList()
        ))
        app.plannerRepository.insert(Planner("p", "P"))
        // commit() writes synchronously, so the selection is stored before the activity starts.
        PreferencesHelper.getPreferences(app).edit().putString("selected_timetable_id", "c").commit()
    }

    @Test
    fun aNewMarkIsSavedInTodaysTermWithItsGradeAndWeight() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        app.subjectRepository.save(subject)
        // Both terms are inserted with id 0; the saved mark's term id is asserted as 2, so the
        // second insert, the term whose dates contain today, got id 2.
        app.termRepository.insert(Term(0, "p", "Last year", today.minusYears(2), today.minusYears(1)))
        app.termRepository.insert(Term(0, "p", "Now", today.minusDays(1), today.plusDays(1)))
        val activity = start(0)
        // The editor preselects the term whose range covers today, not the one from two years
        // back.
        assertEquals("Now", activity.text(R.id.term_text))
        activity.click(R.id.btn_save)
        // The dialog's vClickable row is tapped; the saved mark's subject is s, the only stored
        // subject.
        dialog().findViewById<View>(R.id.vClickable).performClick()
        activity.click(R.id.btn_category)
        // Row 1 of the category list comes out as ORAL in the saved mark.
        pick(1)
        activity.edit(R.id.grade_input, "7.5")
        activity.edit(R.id.weight_input, "50")
        activity.save()
        val m = app.gradeRepository.readAll().single()
        // The grade and weight texts are stored as the numbers 7.5 and 50.0, and the date is
        // today.
        assertEquals(listOf("s", 2L, 7.5, 50.0, Mark.Category.ORAL, today), listOf(m.subject.id, m.term.id, m.value, m.weight, m.category, m.date))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUnreadableGradeIsRefusedAndAnEditedMarkKeepsItsId() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        app.subjectRepository.save(subject)
        // Term id 1 with no start or end date.
        val term = Term(1, "p", "Now", null, null)
        val created = LocalDateTime.of(2024, 1, 1, 8, 0)
        app.gradeRepository.addMark(Mark("m", null, subject, term, 8.0, 100.0, Mark.Category.WRITTEN, "", today, created))
        val activity = start(0, "m")
        // A stored 8.0 is shown without a decimal part.
        assertEquals("8", activity.text(R.id.grade_input))
        activity.edit(R.id.grade_input, "x")
        // "x" cannot be read as a grade, so saving shows the grade-not-allowed toast and then a
        // MaterialDialog with a checkbox prompt.
        activity.save()
        assertEquals(app.getString(R.string.message_grade_not_allowed), ShadowToast.getTextOfLatestToast())
        val hint = dialog() as MaterialDialog
        // Ticking the prompt and pressing the negative button closes the hint.
        hint.getCheckBoxPrompt().isChecked = true
        hint.getActionButton(WhichButton.NEGATIVE).performClick()
        activity.save()
        // A second save with the same unreadable grade opens no new dialog, since the latest one
        // is still the hint, and leaves the editor open and the stored value unchanged.
        assertTrue(dialog() === hint && !activity.isFinishing)
        assertEquals(8.0, app.gradeRepository.readAll().single().value, 0.0)

        activity.edit(R.id.grade_input, "9")
        activity.save()
        val m = app.gradeRepository.readAll().single()
        // The id and creation time survive the edit, so mark m is rewritten in place rather than a
        // second mark being added.
        assertEquals(listOf("m", 9.0, created), listOf(m.id, m.value, m.createdAt))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun timetableSettingsFollowTheFieldsAndAreSaved() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Year 1", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.PERIOD, 5, 1, 6,
            LocalDate.of(2025, 9, 1), null, null, listOf(DayOfWeek.MONDAY), emptyList(), null
        )))
        // start(8) with no entity_id opens the settings of the only timetable stored.
        val activity = start(8)
        assertEquals("Year 1", activity.text(R.id.et_name))
        // A WEEKLY timetable shows the weeks control and the week-only layout and hides the days
        // control; btn_save is not shown, which is why saving uses the menu action.
        assertEquals(listOf(true, false, true, false), listOf(R.id.btn_number_of_weeks, R.id.btn_number_of_days, R.id.layout_week_only, R.id.btn_save).map { activity.findViewById<View>(it).isShown })
        // A long press on the start-date button clears the date; performLongClick returns true
        // only if the long click was handled.
        assertTrue(activity.findViewById<View>(R.id.btn_start_date).performLongClick())
        assertEquals(app.getString(R.string.term_date_not_set), activity.text(R.id.tv_start_date))
        activity.click(R.id.btn_number_of_weeks)
        // Row 1 of the weeks list leads to a saved numberOfWeeks of 2.
        pick(1)
        activity.click(R.id.btn_start_week)
        // The start-week dialog then offers one entry per week.
        assertEquals(listOf("Week 1", "Week 2"), dialog().window!!.decorView.texts().filter { it.startsWith("Week") })
        pick(1)
        // Picking Week 2 sets the current week to 2, and the summary shows that week's default
        // name.
        assertEquals(listOf("2", "Week 2"), listOf(activity.text(R.id.tv_current_week), activity.text(R.id.tv_summary)))
        activity.edit(R.id.et_name, "Year 2")
        activity.save()
        val t = app.timetableRepository.readAll().single()
        // The cleared start date is saved as null, and getWeekIndex gives today index 1 for the
        // week chosen as Week 2.
        assertEquals(listOf("Year 2", 2, null, 1), listOf(t.name, t.numberOfWeeks, t.startDate, ScheduleUtils.getWeekIndex(today, t, emptyList())))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aShiftTimetableShowsItsDaysAndNotTheWeeks() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Shifts", null, Timetable.TimetableType.SHIFT, Timetable.OccurrenceMode.HOUR, 4, 1, null,
            LocalDate.of(2025, 9, 1), null, null, emptyList(), emptyList(), null
        )))
        val activity = start(8)
        // A SHIFT timetable shows the day count and start-day controls and hides both week
        // controls.
        assertEquals(listOf(true, true, false, false), listOf(R.id.btn_number_of_days, R.id.btn_start_day, R.id.btn_number_of_weeks, R.id.btn_start_week).map { activity.findViewById<View>(it).isShown })
        // The 4 passed to the constructor is what appears as the number of days.
        assertEquals("4", activity.text(R.id.tv_number_of_days))
    }

    @Test
    fun weekNamesAreKeptAndTheSummaryShowsTheCurrentWeeksName() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Year 1", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.PERIOD, 5, 2, 8,
            LocalDate.of(2025, 9, 1), null, today.minusWeeks(1), listOf(DayOfWeek.MONDAY), emptyList(), null
        )))
        val activity = start(8)
        // Each call opens the week-names dialog and returns its EditTexts, one per week, found
        // among its focusable views.
        fun names(): List<EditText> {
            activity.click(R.id.btn_week_names)
            return dialog().window!!.decorView.getFocusables(View.FOCUS_DOWN).filterIsInstance<EditText>()
        }
        // Back closes the dialog, and the names typed into it are kept.
        fun back() = dialog().onBackPressed().also { idle() }
        activity.edit(R.id.et_name, "Year renamed")
        names().let { assertEquals(listOf("Week 1", "Week 2"), it.map { f -> f.hint.toString() }); it[0].setText("A"); it[1].setText("B") }
        back()
        // The unsaved rename survives the dialog, and the summary shows B, the name entered for
        // the week that is current.
        assertEquals(listOf("Year renamed", "B"), listOf(activity.text(R.id.et_name), activity.text(R.id.tv_summary)))
        names().let { assertEquals(listOf("A", "B"), it.map { f -> f.text.toString() }); it[1].setText("") }
        back()
        // Clearing a name falls back to the default Week N label in the summary.
        assertEquals("Week 2", activity.text(R.id.tv_summary))
        activity.edit(R.id.et_name, " ")
        activity.save()
        // A name of only a space is refused with the fill-required toast, and nothing is saved.
        assertEquals(app.getString(R.string.error_fill_required_fields), ShadowToast.getTextOfLatestToast())
        activity.edit(R.id.et_name, "Year renamed")
        // The names dialog is left open when saving, and the save still goes through.
        names()
        activity.save()
        assertTrue(app.timetableRepository.readAll().single().name == "Year renamed" && activity.isFinishing)
    }

    @Test
    fun aMemberWhoIsNotTheOwnerCanOnlyQuit() {
        // ann owns the timetable; bob signs in as a member only.
        share("ann", "ann", "bob")
        FirebaseAuth.getInstance().currentUser = FirebaseUser("bob")
        val activity = start(8)
        // The member sees the owner among the labels but no Remove control and no delete action.
        assertTrue("ann" in activity.labels() && "Remove" !in activity.labels())
        assertFalse(app.getString(R.string.timetable_commit_delete) in activity.labels())
        // Tapping quit changes nothing yet; membership drops bob only after the confirmation.
        activity.tap(app.getString(R.string.timetable_commit_quit))
        assertEquals(listOf("ann", "bob"), CollaborativeServer.timetables.value["c"]!!.memberUids)
        confirm()
        assertEquals(listOf("ann"), CollaborativeServer.timetables.value["c"]!!.memberUids)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theOwnerRemovesMembersAndDeletesOnlyAfterAsking() {
        share("ann", "ann", "bob")
        FirebaseAuth.getInstance().currentUser = FirebaseUser("ann")
        val activity = start(8)
        activity.tap("Details")
        // Details lists the member uids in one text, one per line.
        assertTrue("ann\nbob" in dialog().window!!.decorView.texts())
        dialog().dismiss()
        // Only bob has a Remove control at this point, so the first match removes him once
        // confirmed.
        activity.tap("Remove")
        confirm()
        assertEquals(listOf("ann"), CollaborativeServer.timetables.value["c"]!!.memberUids)
        assertFalse("bob" in activity.labels())
        activity.tap(app.getString(R.string.timetable_commit_delete))
        // Delete asks first: the timetable stays and the activity stays open until OK is pressed.
        assertTrue("c" in CollaborativeServer.timetables.value && !activity.isFinishing)
        confirm()
        assertTrue(CollaborativeServer.timetables.value.isEmpty() && activity.isFinishing)
    }
}
