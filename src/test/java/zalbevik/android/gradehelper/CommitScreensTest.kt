/*
 * Opens CommitActivity with an entity_type extra, plus an entity_id when editing, and drives its
 * screens as a user would. It uses text fields, list pickers, date and time pickers, the save menu
 * item and the event bottom sheet. Every click is followed by an idle of the main looper, because
 * dialogs, fragments and saves take effect through posted work. Results are read back from the
 * application's repositories, along with toasts, error views and whether the activity is
 * finishing.
 */
package zalbevik.android.gradehelper

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.google.android.material.materialswitch.MaterialSwitch
import entity.CourseEntry.EntryCategory
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import solmetia.EventCommitBottomSheetDialogFragment
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class CommitScreensTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The type selects the screen; with an id, that stored entry is loaded for editing.
     */
    private fun start(type: Int, id: String? = null): CommitActivity {
        val intent = Intent(app, CommitActivity::class.java).putExtra("entity_type", type)
        id?.let { intent.putExtra("entity_id", it) }
        return Robolectric.buildActivity(CommitActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Clicks the save item as if chosen from the menu, then idles so the save has run.
     */
    private fun CommitActivity.save() = shadowOf(this).clickMenuItem(R.id.action_save).also { idle() }

    /**
     * Event screens show their form in an EventCommitBottomSheetDialogFragment. single() fails
     * unless exactly one is attached, and dialog!! requires it to be created.
     */
    private fun CommitActivity.sheet() = supportFragmentManager.fragments.filterIsInstance<EventCommitBottomSheetDialogFragment>().single().dialog!!

    private fun android.app.Dialog.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun android.app.Dialog.text(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun CommitActivity.text(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Ticks item [index] of the latest list dialog and confirms it. */
    private fun pick(index: Int) = (ShadowDialog.getLatestDialog() as MaterialDialog).run {
        // The latest dialog must be a MaterialDialog with a choice list for checkItem to apply.
        checkItem(index)
        getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    /** Confirms the picker dialog fragment [tag] with its own selection. */
    private fun CommitActivity.confirmPicker(tag: String, button: Int) =
        (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!.findViewById<View>(button).performClick().also { idle() }

    /**
     * Reads every event of planner p across all dates, so each test sees everything it stored.
     */
    private fun events(): List<AgendaEvent> = runBlocking { app.eventRepository.getEntries("p", LocalDate.MIN, LocalDate.MAX) }

    @Test
    fun homeworkIsCreatedInTheEventSheet() {
        app.plannerRepository.insert(Planner("p", "P"))
        // The subject is saved without a planner id, yet it still appears in the picker.
        app.subjectRepository.save(Subject("s", null, null, null, null, "Maths", 1, null, null, null))
        val activity = start(4)
        val sheet = activity.sheet()
        sheet.text(R.id.title_field, "Exercises")
        sheet.text(R.id.location_field, "Room 4")
        sheet.click(R.id.subject_row)
        // findViewById returns the first vClickable, which is the row of the only subject.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.vClickable).performClick()
        assertEquals("Maths", sheet.findViewById<TextView>(R.id.subject_text).text.toString())
        sheet.click(R.id.btn_commit)
        // Commit stores exactly one LessonEvent dated today, with the chosen subject and the
        // location, and then finishes the activity.
        val homework = events().single() as LessonEvent
        assertEquals(listOf("Exercises", LocalDate.now(), "s", "Room 4"), listOf(homework.title, homework.date, homework.subject?.id, homework.location))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anExistingTestIsEditedArchivedSharedAndDeleted() {
        app.plannerRepository.insert(Planner("p", "P"))
        app.eventRepository.insert(TaskEvent("t", "p", "Quiz", LocalDate.of(2025, 3, 1), null, null, null, false, false, null))
        // Opening type 5 with the id t loads the stored TaskEvent into the sheet.
        var activity = start(5, "t")
        var sheet = activity.sheet()
        assertEquals("Quiz", sheet.findViewById<EditText>(R.id.title_field).text.toString())
        // Archiving takes effect at once, before commit: the stored event is already archived.
        sheet.click(R.id.btn_archive)
        assertTrue(events().single().archived)
        sheet.click(R.id.btn_share)
        // Share goes out through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        sheet.text(R.id.title_field, "Final quiz")
        sheet.click(R.id.btn_commit)
        val test = events().single() as TaskEvent
        // Commit takes the new title and keeps the id, the stored date and the archived flag.
        assertEquals(listOf("t", "Final quiz", LocalDate.of(2025, 3, 1), true), listOf(test.id, test.title, test.date, test.archived))
        assertTrue(activity.isFinishing)

        // A fresh activity on the same id. Confirming delete marks the event deleted rather than
        // removing it, because events() still returns it.
        activity = start(5, "t")
        activity.sheet().click(R.id.btn_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(events().single().isDeleted)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun closingTheEventSheetWithChangesAsksFirst() {
        app.plannerRepository.insert(Planner("p", "P"))
        val activity = start(6)
        val sheet = activity.sheet()
        sheet.text(R.id.title_field, "Trip")
        // Back with an unsaved title keeps the sheet up and shows a confirmation. Confirming
        // closes the sheet and finishes without storing anything.
        sheet.onBackPressed()
        idle()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(sheet.isShowing && ask.isShowing)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(sheet.isShowing)
        assertTrue(activity.isFinishing && events().isEmpty())
    }

    @Test
    fun withoutAPlannerTheSheetOpensThePlannerChooserInsteadOfSaving() {
        // No planner is stored here. Commit keeps the sheet open, stores no event and shows the
        // dialog holding btn_create, the planner chooser card.
        val sheet = start(6).sheet()
        sheet.text(R.id.title_field, "Trip")
        sheet.click(R.id.btn_commit)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_create))
        assertTrue(sheet.isShowing && runBlocking { app.eventRepository.readAll() }.events.isEmpty())
    }

    @Test
    fun subjectNeedsANameAndIsSavedWithAmberTeachersAndTerms() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        app.teacherRepository.insert(Teacher("t", null, "Ms Smith"))
        app.termRepository.insert(Term(0, null, "First", null, null))
        val activity = start(2)
        // Saving with an empty name shows the required-fields toast and stores nothing.
        activity.save()
        assertEquals(app.getString(R.string.error_fill_required_fields), ShadowToast.getTextOfLatestToast())
        assertTrue(app.subjectRepository.readAll().isEmpty())
        activity.text(R.id.name_field, "Maths")
        // The teacher and term fields each open a list dialog, and pick(0) ticks the only entry in
        // each.
        activity.findViewById<View>(R.id.teacher_field).performClick()
        idle()
        pick(0)
        activity.findViewById<View>(R.id.term_field).performClick()
        idle()
        pick(0)
        activity.save()
        val s = app.subjectRepository.readAll().single()
        // With no colour chosen, the subject gets amber and the selected planner p. The term's id
        // is 1 because the insert filled in the 0.
        assertEquals(listOf("Maths", app.getColor(R.color.amber), "p"), listOf(s.name, s.color, s.plannerId))
        assertEquals(listOf("t" to 1L), s.teachers!!.map { it.id } zip s.terms!!.map { it.id })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anEditedSubjectKeepsItsId() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        // Stored with colour 5 and LocalDateTime.MIN as its creation time, so the edit can be
        // shown to keep both.
        app.subjectRepository.save(Subject("s", null, null, null, null, "Maths", 5, null, null, LocalDateTime.MIN))
        val activity = start(2, "s")
        assertEquals("Maths", activity.findViewById<EditText>(R.id.name_field).text.toString())
        activity.text(R.id.name_field, "Algebra")
        activity.save()
        val s = app.subjectRepository.readAll().single()
        // Editing changes only the name; the id, colour and creation time stay as stored.
        assertEquals(listOf("s", "Algebra", 5, LocalDateTime.MIN), listOf(s.id, s.name, s.color, s.createdAt))
    }

    @Test
    fun teacherIsSavedIntoTheSelectedPlanner() = runBlocking {
        listOf(Planner("p", "P"), Planner("q", "Q")).forEach(app.plannerRepository::insert)
        // q is selected, so the new teacher goes into q, not into the first planner p.
        app.plannerRepository.select("q")
        val activity = start(7)
        activity.text(R.id.name_field, "Mr Jones")
        activity.save()
        assertEquals(listOf("Mr Jones" to "q"), app.teacherRepository.readAll().map { it.name to it.plannerId })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anAbsenceIsSavedWithoutATime() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        val activity = start(1)
        activity.findViewById<View>(R.id.category_row).performClick()
        // Picking by ordinal ties the list index to the order of EntryCategory.
        pick(EntryCategory.ABSENT.ordinal)
        // An absence hides the time row.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.time_row).visibility)
        activity.findViewById<View>(R.id.date_row).performClick()
        idle()
        // The date picker is confirmed unchanged, and the entry ends up dated today.
        activity.confirmPicker("DatePickerFragment", R.id.confirm_button)
        activity.findViewById<MaterialSwitch>(R.id.checked_switch).isChecked = true
        activity.text(R.id.note_edit, "ill")
        activity.save()
        val e = app.attendanceRepository.readAll().single()
        // The entry is stored at the start of the chosen day, checked, with the note and planner
        // p.
        assertEquals(listOf(EntryCategory.ABSENT, LocalDate.now().atStartOfDay(), true, "ill", "p"), listOf(e.category, e.dateTime, e.checked, e.note, e.plannerId))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anUpdatedDelayNeedsATimeAndKeepsItsId() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        // An absence stored at midnight without a planner id.
        app.attendanceRepository.insertEntry(entity.CourseEntry("a", null, EntryCategory.ABSENT, LocalDate.of(2025, 3, 1).atStartOfDay(), false, "ill"))
        val activity = start(1, "a")
        assertEquals("ill", activity.findViewById<EditText>(R.id.note_edit).text.toString())
        activity.findViewById<View>(R.id.category_row).performClick()
        pick(EntryCategory.DELAY.ordinal)
        // A delay needs a time. Saving without one shows time_error and leaves the stored entry an
        // absence.
        activity.save()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.time_error).visibility)
        assertEquals(EntryCategory.ABSENT, app.attendanceRepository.readAll().single().category)
        activity.findViewById<View>(R.id.time_row).performClick()
        idle()
        // Confirming the time picker with its preset time lets the next save go through.
        activity.confirmPicker("TimePickerFragment", R.id.material_timepicker_ok_button)
        activity.save()
        val e = app.attendanceRepository.readAll().single()
        // The update keeps the id a and the date and changes the category; the time itself is not
        // checked.
        assertEquals(listOf("a", EntryCategory.DELAY, LocalDate.of(2025, 3, 1)), listOf(e.id, e.category, e.dateTime.toLocalDate()))
        assertTrue(activity.isFinishing)
    }
}
