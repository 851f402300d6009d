package zalbevik.android.gradehelper.presentation.commit.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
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
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectActivity
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.RecurringPattern.TypeLabel
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import solmetia.LessonOccurrenceBottomSheetFragment
import nortaria.NortaRiaBottomSheetDialogFragment

@RunWith(RobolectricTestRunner::class)
class LessonCommitFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val today = LocalDate.now()

    private fun subject(id: String, name: String, archived: Boolean = false) =
        Subject(id, "p", null, null, null, name, 0xFF00FF00.toInt(), null, null, null, archived)

    @Before
    fun seed() = runBlocking {
        app.plannerRepository.insert(Planner("p", "School"))
        app.timetableRepository.replaceAll(listOf(Timetable(
            "t", "p", "Main", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR,
            7, 1, null, null, null, null, emptyList(), emptyList(), null
        )))
        listOf(subject("s1", "Maths"), subject("s2", "Art"), subject("s3", "History", archived = true)).forEach { app.subjectRepository.save(it) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(id: String? = null) = Robolectric.buildActivity(
        CommitActivity::class.java,
        Intent().putExtra("entity_type", 3).apply { id?.let { putExtra("entity_id", it) } }
    ).setup().get().also { idle() }

    private fun CommitActivity.rows(): List<View> {
        val recycler = findViewById<RecyclerView>(R.id.recycler)
        recycler.measure(0, 0)
        recycler.layout(0, 0, 1000, 2000)
        return (0 until recycler.childCount).map(recycler::getChildAt)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun CommitActivity.editor() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    @Test
    fun newClassWithARepeatingOccurrenceIsSavedAndShownInTheTimetable() = runBlocking {
        val activity = open()
        (activity.editor().getChildAt(0) as EditText).setText("Biology")
        val fm = activity.supportFragmentManager
        fm.setFragmentResult("action_subject_selected", bundleOf("subject_id" to "s1"))
        fm.setFragmentResult("color_key", bundleOf("color" to 0xFF2196F3.toInt()))
        idle()
        assertEquals("Maths", (activity.editor().getChildAt(1) as TextView).text)
        val rows = activity.rows()
        assertEquals(2, rows.size)
        assertEquals(activity.getString(R.string.lesson_add_occurrence), rows[1].text(R.id.txt_date))

        rows[0].performClick()
        idle()
        val sheet = fm.findFragmentByTag("occurrence") as LessonOccurrenceBottomSheetFragment
        val page = sheet.childFragmentManager.findFragmentById(R.id.content)!!.requireView().findViewById<ViewGroup>(R.id.content)
        val types = page.getChildAt(0) as RadioGroup
        (types.getChildAt(1 + TypeLabel.WEEKLY.ordinal) as RadioButton).performClick()
        (page.getChildAt(1) as EditText).setText("2")
        idle()
        assertEquals("weeks", (types.getChildAt(1 + TypeLabel.WEEKLY.ordinal) as RadioButton).text)
        assertTrue(page.getChildAt(2).isShown)
        ((page.getChildAt(2) as ViewGroup).getChildAt(0) as CheckBox).performClick()
        page.getChildAt(3).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2030, 5, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        sheet.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        assertNull(fm.findFragmentByTag("occurrence"))

        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        assertTrue(activity.isFinishing)
        val lesson = app.lessonRepository.getLessons("p").single()
        assertEquals(listOf("Biology", "s1", 0xFF2196F3.toInt(), "t"), listOf(lesson.name, lesson.subject?.id, lesson.color, lesson.timetableId))
        val pattern = lesson.occurrences!!.single().pattern!!
        assertEquals(listOf(TypeLabel.WEEKLY, 2, setOf(1), LocalDate.of(2030, 6, 30)), listOf(pattern.type, pattern.interval, pattern.weekDays, pattern.endDate))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val week = main.findViewById<ViewGroup>(R.id.timetable_layout)
        val labels = (0 until 7).flatMap { day -> (week.getChildAt(day) as ViewGroup).let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text } } }
        assertEquals(listOf("Biology"), labels)
    }

    @Test
    fun storedClassIsEditedInPlaceAndItsFirstOccurrenceStays() = runBlocking {
        val lesson = Lesson("l", "p", "t", "Maths", 0, "Room 4", null, subject("s1", "Maths"), null)
        app.lessonRepository.insertLesson(lesson)
        val occurrences = listOf("o1" to 480L, "o2" to 600L).map { (id, start) ->
            LessonOccurrence(id, "l", today, 0, -1, start, start + 45, true, null, null, null)
        }
        app.occurrenceRepository.replaceOccurrences(occurrences, lesson)
        val activity = open("l")
        assertEquals("Maths", (activity.editor().getChildAt(0) as EditText).text.toString())
        var rows = activity.rows()
        val time = { m: Long -> LocalTime.ofSecondOfDay(m * 60).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)) }
        assertEquals("${time(480)} – ${time(525)}", rows[0].text(R.id.txt_time))
        // The add row opens a new occurrence at the first one's time; the sheet's button adds it
        rows[2].performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("occurrence") as LessonOccurrenceBottomSheetFragment
        sheet.requireView().findViewById<View>(R.id.fab).performClick()
        idle()
        rows = activity.rows()
        assertEquals(listOf(480L, 600L, 480L).map { "${time(it)} – ${time(it + 45)}" }, rows.take(3).map { it.text(R.id.txt_time) })
        assertFalse(rows[0].performLongClick())
        assertTrue(rows[1].performLongClick())
        idle()
        assertEquals(3, activity.rows().size)

        (activity.editor().getChildAt(0) as EditText).setText("Algebra")
        shadowOf(activity).clickMenuItem(R.id.action_save)
        idle()
        val saved = app.lessonRepository.getLessons("p").single()
        assertEquals(listOf("l", "Algebra", "Room 4", "s1"), listOf(saved.id, saved.name, saved.location, saved.subject?.id))
        // o2 (10:00) removed; o1 first, then the added copy at 08:00
        assertEquals("o1", saved.occurrences!!.first().id)
        assertEquals(listOf(480L, 480L), saved.occurrences!!.map { it.startTime })
    }

    private fun NortaRiaBottomSheetDialogFragment.nodes() = (requireView().findViewById<ComposeView>(R.id.compose_view).getChildAt(0) as RootForTest)
        .semanticsOwner.getAllSemanticsNodes(true)
        .map { (it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } ?: "") to it.config.getOrNull(SemanticsActions.OnClick) }

    private fun NortaRiaBottomSheetDialogFragment.click(text: String, index: Int = 0) {
        nodes().filter { it.first == text && it.second != null }[index].second!!.action!!()
        idle()
    }

    private fun CommitActivity.subjectSheet(): NortaRiaBottomSheetDialogFragment {
        editor().getChildAt(1).performClick()
        idle()
        return supportFragmentManager.findFragmentByTag("subject") as NortaRiaBottomSheetDialogFragment
    }

    private fun chooseOption(index: Int) {
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        options.listView.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun subjectSheetListsChosenAndOpenSubjectsPicksAddsAndManagesThem() {
        val activity = open()
        activity.supportFragmentManager.setFragmentResult("action_subject_selected", bundleOf("subject_id" to "s1"))
        idle()
        var sheet = activity.subjectSheet()
        assertEquals(listOf("Selected", "Maths", "Add subject", "Art", "Maths"), sheet.nodes().map { it.first }.filter { it in setOf("Selected", "Maths", "Add subject", "Art", "History") })
        sheet.click("Art")
        assertEquals("Art", (activity.editor().getChildAt(1) as TextView).text)
        assertNull(activity.supportFragmentManager.findFragmentByTag("subject"))

        sheet = activity.subjectSheet()
        sheet.click("Add subject")
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(CommitActivity::class.java.name, 2, false), listOf(started.component?.className, started.getIntExtra("entity_type", -1), started.hasExtra("entity_id")))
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
        assertEquals(listOf("Selected", "Art", "Add subject", "Art"), sheet.nodes().map { it.first }.filter { it in setOf("Selected", "Maths", "Add subject", "Art") })
    }
}
