/*
 * Drives CommitActivity's class editor under Robolectric. It fills in the name and subject, edits
 * occurrences in LessonOccurrenceBottomSheetFragment pages and the subject picker sheet, saves,
 * and checks the stored lesson and the week that MainActivity shows. Views are reached by child
 * index, so the tests depend on the layout order of the editor and the sheet pages. Before each
 * test, planner "p", weekly timetable "t" and subjects Maths, Art and the archived History are
 * seeded, and some tests replace the timetable. Dialogs are driven through ShadowDialog's latest
 * dialog, and the looper is drained after each step so posted updates land before assertions.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectActivity
import zalbevik.android.gradehelper.realm.Hour
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.RecurringPattern.TypeLabel
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import solmetia.LessonOccurrenceBottomSheetFragment
import nortaria.SubjectPickerBottomSheetDialogFragment

@RunWith(RobolectricTestRunner::class)
class LessonCommitFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val today = LocalDate.now()

    /**
     * All subjects share planner "p" and one colour; archived serves the picker test, where
     * History must not be listed.
     */
    private fun subject(id: String, name: String, archived: Boolean = false) =
        Subject(id, "p", null, null, null, name, 0xFF00FF00.toInt(), null, null, null, archived)

    @Before
    fun seed() = runBlocking {
        // Weeks start on Monday, so the timetable section's columns are Monday to Sunday
        PreferencesHelper.getPreferences(app).edit().putString("pref_first_day", "1").commit()
        app.plannerRepository.insert(Planner("p", "School"))
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Main", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR,
            7, 1, null, null, null, null, emptyList(), emptyList(), null
        )))
        listOf(subject("s1", "Maths"), subject("s2", "Art"), subject("s3", "History", archived = true)).forEach { app.subjectRepository.save(it) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Without an id the editor starts a new class; with one it loads that stored lesson.
     */
    private fun open(id: String? = null) = Robolectric.buildActivity(
        CommitActivity::class.java,
        Intent().putExtra("entity_type", 3).apply { id?.let { putExtra("entity_id", it) } }
    ).setup().get().also { idle() }

    /**
     * Forces a measure and layout so the RecyclerView creates its child views; 1000 by 2000 px
     * fits every row these tests add. Returns laid-out children, not adapter positions.
     */
    private fun CommitActivity.rows(): List<View> {
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        return (0 until recycler.childCount).map(recycler::getChildAt)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The editor's root view; tests read child 0 as the name field and child 1 as the subject
     * field.
     */
    private fun CommitActivity.editor() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    /**
     * A new MainActivity shows timetable_layout with 7 columns, one per weekday starting Monday
     * per the seeded preference, and a TextView per lesson in each.
     */
    private fun week(): List<List<String>> {
        val week = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }.findViewById<ViewGroup>(R.id.timetable_layout)
        return (0 until 7).map { day -> (week.getChildAt(day) as ViewGroup).let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } } }
    }

    /**
     * Turns minutes of the day into the locale's short time, e.g. 480 minutes is 28800 seconds,
     * eight o'clock.
     */
    private val time = { m: Long -> LocalTime.ofSecondOfDay(m * 60).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)) }

    /** Taps the occurrence row [row]; the sheet it opens and the views of its page. */
    private fun CommitActivity.sheet(row: Int): Pair<LessonOccurrenceBottomSheetFragment, ViewGroup> {
        rows()[row].performClick()
        idle()
        val sheet = supportFragmentManager.findFragmentByTag("occurrence") as LessonOccurrenceBottomSheetFragment
        return sheet to sheet.childFragmentManager.findFragmentById(R.id.content)!!.requireView().findViewById(R.id.content)
    }

    /**
     * Clicks a page child and drains the looper so any dialog it opens exists.
     */
    private fun ViewGroup.tap(child: Int) = getChildAt(child).performClick().also { idle() }

    /**
     * child picks the start or the end time field; the positive button applies the updated time.
     */
    private fun setTime(page: ViewGroup, child: Int, hour: Int, minute: Int) {
        page.tap(child)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Same for the number fields, set through the dialog's NumberPicker.
     */
    private fun setNumber(page: ViewGroup, child: Int, value: Int) {
        page.tap(child)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.findViewById<NumberPicker>(R.id.numberPicker).value = value
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
    }

    /**
     * The sheet's fab confirms the page and closes the sheet.
     */
    private fun LessonOccurrenceBottomSheetFragment.add() = requireView().findViewById<View>(R.id.fab).performClick().also { idle() }

    @Test
    fun newClassWithARepeatingOccurrenceIsSavedAndShownInTheTimetable() = runBlocking {
        val activity = open()
        (activity.editor().getChildAt(0) as EditText).setText("Biology")
        val fm = activity.supportFragmentManager
        // Results posted under the keys the editor listens on set subject s1 and the colour
        // without opening either picker.
        fm.setFragmentResult("action_subject_selected", bundleOf("subject_id" to "s1"))
        fm.setFragmentResult("color_key", bundleOf("color" to 0xFF2196F3.toInt()))
        idle()
        assertEquals("Maths", (activity.editor().getChildAt(1) as TextView).text)
        val rows = activity.rows()
        // A new class starts with one occurrence row plus the add row.
        assertEquals(2, rows.size)
        assertEquals(activity.getString(R.string.lesson_add_occurrence), rows[1].text(R.id.txt_date))

        rows[0].performClick()
        idle()
        val sheet = fm.findFragmentByTag("occurrence") as LessonOccurrenceBottomSheetFragment
        val page = sheet.childFragmentManager.findFragmentById(R.id.content)!!.requireView().findViewById<ViewGroup>(R.id.content)
        // Page child 5 is the repeat-type group; its child 0 comes before the TypeLabel buttons,
        // so each type sits at its ordinal plus one.
        val types = page.getChildAt(5) as RadioGroup
        (types.getChildAt(1 + TypeLabel.WEEKLY.ordinal) as RadioButton).performClick()
        (page.getChildAt(6) as EditText).setText("2")
        // Interval 2 in child 6 makes the weekly label plural and shows the weekday checkboxes in
        // child 7; the first checkbox is stored as weekday 1.
        idle()
        assertEquals("weeks", (types.getChildAt(1 + TypeLabel.WEEKLY.ordinal) as RadioButton).text)
        assertTrue(page.getChildAt(7).isShown)
        ((page.getChildAt(7) as ViewGroup).getChildAt(0) as CheckBox).performClick()
        // Child 8 opens the end-date picker; DatePickerDialog months count from zero, so month 5
        // here is saved as month 6.
        page.getChildAt(8).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2030, 5, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sheet.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        assertNull(fm.findFragmentByTag("occurrence"))

        // Save stores the lesson in timetable "t" and finishes the activity.
        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        assertTrue(activity.isFinishing)
        val lesson = app.lessonRepository.getLessons("p").single()
        assertEquals(listOf("Biology", "s1", 0xFF2196F3.toInt(), "t"), listOf(lesson.name, lesson.subject?.id, lesson.color, lesson.timetableId))
        val pattern = lesson.occurrences!!.single().pattern!!
        assertEquals(listOf(TypeLabel.WEEKLY, 2, setOf(1), LocalDate.of(2030, 6, 30)), listOf(pattern.type, pattern.interval, pattern.weekDays, pattern.endDate))

        // The new class shows exactly once in the week view.
        assertEquals(listOf("Biology"), week().flatten())
    }

    @Test
    fun storedClassIsEditedInPlaceAndItsFirstOccurrenceStays() = runBlocking {
        // A stored class with location "Room 4" and two occurrences today, at 480 and 600 minutes,
        // each 45 minutes long.
        val lesson = Lesson("l", "p", "t", "Maths", 0, "Room 4", null, subject("s1", "Maths"), null)
        app.lessonRepository.insertLesson(lesson)
        val occurrences = listOf("o1" to 480L, "o2" to 600L).map { (id, start) ->
            LessonOccurrence(id, "l", today, 0, -1, start, start + 45, true, null, null, null)
        }
        app.occurrenceRepository.replaceOccurrences(occurrences, lesson)
        val activity = open("l")
        assertEquals("Maths", (activity.editor().getChildAt(0) as EditText).text.toString())
        var rows = activity.rows()
        // Rows list the occurrences and then the add row, so row 2 is the add row.
        assertEquals("${time(480)} – ${time(525)}", rows[0].text(R.id.txt_time))
        // The add row opens a new occurrence at the first one's time; the sheet's button adds it
        rows[2].performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("occurrence") as LessonOccurrenceBottomSheetFragment
        sheet.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        rows = activity.rows()
        // The added occurrence copies o1's start, 480, not o2's.
        assertEquals(listOf(480L, 600L, 480L).map { "${time(it)} – ${time(it + 45)}" }, rows.take(3).map { it.text(R.id.txt_time) })
        // The first occurrence ignores a long click; a long click on row 1 removes o2, leaving two
        // occurrences and the add row.
        assertFalse(rows[0].performLongClick())
        assertTrue(rows[1].performLongClick())
        idle()
        assertEquals(3, activity.rows().size)

        (activity.editor().getChildAt(0) as EditText).setText("Algebra")
        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        val saved = app.lessonRepository.getLessons("p").single()
        // The untouched location and subject survive the save, and the id stays "l".
        assertEquals(listOf("l", "Algebra", "Room 4", "s1"), listOf(saved.id, saved.name, saved.location, saved.subject?.id))
        // o2 (10:00) removed; o1 first, then the added copy at 08:00
        assertEquals("o1", saved.occurrences!!.first().id)
        assertEquals(listOf(480L, 480L), saved.occurrences!!.map { it.startTime })
    }

    @Test
    fun newClassGetsTwoOccurrencesOnTheirWeekdaysTimesAndWeek() = runBlocking {
        // Replaces the seeded timetable before the editor opens.
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Main", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR,
            7, 2, null, null, null, today, emptyList(), emptyList(), null
        )))
        val activity = open()
        val (sheet, page) = activity.sheet(0)
        // Page child 0 opens the weekday options, and option 0 is Monday, the first day of the
        // week.
        page.tap(0)
        chooseOption(0)
        // Children 1 and 2 are the start and end times: 480 to 525 minutes.
        setTime(page, 1, 8, 0)
        setTime(page, 2, 8, 45)
        sheet.add()
        // The add row copies the first; moving its start moves its end along
        activity.sheet(1).let { (sheet, page) ->
            page.tap(0)
            // Thursday; moving the start to 10:00 should carry the end to 10:45. Child 3 opens the
            // week options, and option 1 is saved as week index 0.
            chooseOption(3)
            setTime(page, 1, 10, 0)
            page.tap(3)
            chooseOption(1)
            sheet.add()
        }
        val rows = activity.rows()
        assertEquals(listOf("Monday", "Thursday"), rows.take(2).map { it.text(R.id.txt_date) })
        assertEquals(listOf(480L, 600L).map { "${time(it)} – ${time(it + 45)}" }, rows.take(2).map { it.text(R.id.txt_time) })

        // Neither a name nor a subject: the editor says so and stays
        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        assertEquals(activity.getString(R.string.error_fill_required_fields), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        (activity.editor().getChildAt(0) as EditText).setText("Physics")
        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        val saved = app.lessonRepository.getLessons("p").single().occurrences!!
        // Monday keeps the -1 week index it was created with, and Thursday gets 0 from week option
        // 1.
        assertEquals(listOf(0 to -1, 3 to 0), saved.map { it.dayIndex to it.weekIndex })
        // Columns start on Monday, so Thursday is column 3, and both lessons appear in this week's
        // view.
        assertEquals(listOf(listOf("Physics\n${time(480)}"), emptyList(), emptyList(), listOf("Physics\n${time(600)}")), week().take(4))
    }

    @Test
    fun storedClassMovesAnOccurrenceByDateAndPeriodsAndHidesAnInactiveOne() = runBlocking {
        val monday = today.with(DayOfWeek.MONDAY)
        // A shift timetable counted in periods; period n runs from 420 + 60n to 465 + 60n minutes,
        // e.g. period 3 runs from 600 to 645, 10:00 to 10:45.
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Main", null, Timetable.TimetableType.SHIFT, Timetable.OccurrenceMode.PERIOD,
            5, 1, 4, null, null, null, emptyList(), (1..4).map { Hour(it, 420L + 60 * it, 465L + 60 * it) }, null
        )))
        val lesson = Lesson("l", "p", "t", "Maths", 0, null, null, null, null)
        app.lessonRepository.insertLesson(lesson)
        // o1 and o2 fall on this week's Wednesday and Friday, at periods 1 and 2, each one period
        // long.
        app.occurrenceRepository.replaceOccurrences(listOf(1, 2).map {
            LessonOccurrence("o$it", "l", monday.plusDays(2L * it), 0, -1, null, null, true, null, it, 1)
        }, lesson)
        val activity = open("l")
        val (sheet, page) = activity.sheet(0)
        // Page child 3 is hidden for this timetable.
        assertFalse(page.getChildAt(3).isShown)
        // Here child 0 opens a date picker instead of weekday options; its months are zero-based,
        // hence the minus one.
        page.tap(0)
        val tuesday = monday.plusDays(1)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(tuesday.year, tuesday.monthValue - 1, tuesday.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Child 1 sets the first period to 3 and child 2 the count to 2, shown as "Periods 3–4".
        setNumber(page, 1, 3)
        setNumber(page, 2, 2)
        sheet.add()
        // Child 4 on o2's page marks it inactive, yet its row still lists "Period 2".
        activity.sheet(1).let { (sheet, page) ->
            page.tap(4)
            sheet.add()
        }
        val rows = activity.rows()
        val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        assertEquals(listOf(tuesday.format(date), monday.plusDays(4).format(date)), rows.take(2).map { it.text(R.id.txt_date) })
        assertEquals(listOf("Periods 3–4", "Period 2"), rows.take(2).map { it.text(R.id.txt_time) })

        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        val saved = app.lessonRepository.getLessons("p").single().occurrences!!
        // Both edited occurrences keep their ids.
        assertEquals(listOf("o1", "o2"), saved.map { it.id })
        assertEquals(listOf(tuesday, 3, 2, true), saved[0].let { listOf(it.date, it.position, it.count, it.active) })
        assertEquals(false, saved[1].active)
        // Only o1 appears in the week, in the Tuesday column at period 3's start, 600 minutes; the
        // inactive o2 is hidden.
        assertEquals(listOf(emptyList(), listOf("Maths\n${time(600)}")) + List(5) { emptyList() }, week())
    }

    /**
     * Reads the picker's unmerged Compose semantics tree as pairs of each node's joined text
     * (empty if it has none) and its click action, if any.
     */
    private fun SubjectPickerBottomSheetDialogFragment.nodes() = (requireView().findViewById<ComposeView>(R.id.compose_view).getChildAt(0) as RootForTest)
        .semanticsOwner.getAllSemanticsNodes(true)
        .map { (it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } ?: "") to it.config.getOrNull(SemanticsActions.OnClick) }

    private fun SubjectPickerBottomSheetDialogFragment.click(text: String, index: Int = 0) {
        // index picks among clickable nodes with the same text, such as the repeated "⋮" menus;
        // the !! fails the test if the action is missing.
        nodes().filter { it.first == text && it.second != null }[index].second!!.action!!()
        idle()
    }

    private fun CommitActivity.subjectSheet(): SubjectPickerBottomSheetDialogFragment {
        // Child 1 is the subject field, and tapping it opens the picker tagged "subject".
        editor().getChildAt(1).performClick()
        idle()
        return supportFragmentManager.findFragmentByTag("subject") as SubjectPickerBottomSheetDialogFragment
    }

    private fun chooseOption(index: Int) {
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicks list item index of the latest AlertDialog, used for the weekday, week and
        // subject-menu choices.
        options.listView.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun subjectSheetListsChosenAndOpenSubjectsPicksAddsAndManagesThem() {
        val activity = open()
        activity.supportFragmentManager.setFragmentResult("action_subject_selected", bundleOf("subject_id" to "s1"))
        idle()
        var sheet = activity.subjectSheet()
        // With s1 chosen, Maths shows under "Selected" and again in the list, and the archived
        // History is absent.
        assertEquals(listOf("Selected", "Maths", "Add subject", "Art", "Maths"), sheet.nodes().map { it.first }.filter { it in setOf("Selected", "Maths", "Add subject", "Art", "History") })
        // Picking a subject fills the field and dismisses the sheet.
        sheet.click("Art")
        assertEquals("Art", (activity.editor().getChildAt(1) as TextView).text)
        assertNull(activity.supportFragmentManager.findFragmentByTag("subject"))

        sheet = activity.subjectSheet()
        // "Add subject" starts CommitActivity without entity_id, so no stored subject is opened.
        sheet.click("Add subject")
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(CommitActivity::class.java.name, 2, false), listOf(started.component?.className, started.getIntExtra("entity_type", -1), started.hasExtra("entity_id")))
        // Art is now selected, so the list reads Selected, Art, Add subject, Art, Maths, and the
        // third "⋮" belongs to Maths. Option 0 opens it in SubjectActivity and option 1 in the
        // editor.
        sheet.click("⋮", 2)
        chooseOption(0)
        started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(SubjectActivity::class.java.name, "s1"), listOf(started.component?.className, started.getStringExtra("key_subject")))
        sheet.click("⋮", 2)
        chooseOption(1)
        started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(2, "s1"), listOf(started.getIntExtra("entity_type", -1), started.getStringExtra("entity_id")))

        // Delete asks first; only the confirmation removes the subject
        sheet.click("⋮", 2)
        chooseOption(2)
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(app.subjectRepository.find("s1") != null)
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(app.subjectRepository.find("s1"))
        // Maths is gone from the list, and Art remains both selected and listed.
        assertEquals(listOf("Selected", "Art", "Add subject", "Art"), sheet.nodes().map { it.first }.filter { it in setOf("Selected", "Maths", "Add subject", "Art") })
    }
}
