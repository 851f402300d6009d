/*
 * Robolectric tests of LessonCommitViewModel, built through its factory with the app's real
 * repositories behind it. Each test seeds one planner, teacher, subject and a two-week rotating
 * timetable, then drives the model through setters and reads its LiveData values back. Coroutine
 * work is awaited by idling the main looper until the returned Job completes, and the editor's
 * derived states stay observed so they compute as they would on screen. The tests cover loading,
 * creating and editing occurrences and repeat patterns, saving locally and to the collaborative
 * server, and the clamping rules on times and indexes.
 */
package app.quarotro

import android.os.Looper
import firestore.CollaborativeServer
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.RecurringPattern.TypeLabel
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.realm.Timetable.OccurrenceMode.HOUR
import zalbevik.android.gradehelper.realm.Timetable.TimetableType.WEEKLY
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class LessonCommitViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val monday = LocalDate.of(2025, 9, 1)
    private val weekdays = DayOfWeek.entries.take(5)
    private val teacher = Teacher("t1", "p1", "Ms Reed")
    private val subject = Subject("s1", "p1", null, listOf(teacher), null, "Maths", 7, null, null, null)

    @Before
    fun seed() = runBlocking {
        app.plannerRepository.insert(Planner("p1", "School"))
        app.teacherRepository.insert(teacher)
        app.subjectRepository.save(subject)
        // Two rotating weeks, week 0 starting on Monday 1 September 2025
        app.timetableRepository.replaceAll(
            listOf(
                Timetable(
                    "tt1", "p1", "Main", null, WEEKLY, HOUR, 5, 2, null, monday, null, null, weekdays, listOf(), null
                )
            )
        )
    }

    /**
     * Runs every task queued on the main looper, where posted LiveData updates are delivered.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Loops until the job completes, then idles once more so values posted by its last step are
     * delivered before assertions read them.
     */
    private fun Job.finish() {
        while (!isCompleted) idle()
        idle()
    }

    /** Built by the factory and observed as the editor screen observes it. */
    private fun editor() = LessonCommitViewModelFactory(app).create(LessonCommitViewModel::class.java).also { vm ->
        listOf(
            vm.getActiveTimetable(), vm.getRecurrenceState(), vm.getEffectiveTeachers(), vm.getSelectedSubject(),
            vm.getOccurrenceState(), vm.getStartSlot(), vm.getEndSlot(), vm.getPatternTypeLabels()
        ).forEach { it.observeForever {} }
        // The idle lets the first values of the observed states arrive before the test starts
        // driving the model.
        idle()
    }

    /**
     * Throws if the model holds no occurrence list or the list is empty.
     */
    private fun LessonCommitViewModel.first() = getOccurrences().value!!.first()

    private fun LessonCommitViewModel.newLesson(date: LocalDate, start: Long, end: Long) = apply {
        setStartDate(date)
        setStartTime(start)
        setEndTime(end)
        // The occurrence is created only after the date and times are set, so it copies them.
        createNewOccurrence().finish()
    }

    /**
     * These occurrences have no lesson id, an active 480 to 525 minute slot, and the weekday as
     * day index.
     */
    private fun occurrence(id: String, date: LocalDate) =
        LessonOccurrence(id, null, date, date.dayOfWeek.value - 1, -1, 480, 525, true, null, null, null)

    @Test
    fun loadsStoredLesson() = runBlocking {
        val lesson = Lesson("l1", "p1", "tt1", "Algebra", 5, "Room 4", "Bring a ruler", subject, listOf(teacher))
        app.lessonRepository.insertLesson(lesson)
        app.occurrenceRepository.replaceOccurrences(
            listOf(occurrence("o1", monday), occurrence("o2", monday.plusDays(2))), lesson
        )
        // The model is created after the rows exist. loadLessonById returns a Job that must finish
        // before any field is read.
        val vm = editor()
        vm.loadLessonById("l1").finish()
        assertEquals("Algebra", vm.getLessonName().value)
        assertEquals(5, vm.getColor().value)
        assertEquals("Room 4", vm.getLocation().value)
        assertEquals("Bring a ruler", vm.getDescription().value)
        assertEquals("s1", vm.getSelectedSubject().value?.id)
        assertEquals(listOf("Ms Reed"), vm.getEffectiveTeachers().value?.map { it.name })
        assertEquals(listOf("o1", "o2"), vm.getOccurrences().value?.map { it.id })
        // The first occurrence is not removable while the second is.
        assertEquals(listOf(false, true), vm.getOccurrenceState().value?.items?.map { it.removable })
    }

    @Test
    fun newLessonStartsWithOneOccurrence() {
        val today = LocalDate.now()
        val plain = editor()
        plain.createNewOccurrence().finish()
        val first = plain.getOccurrences().value!!.single()
        // With no start date set, the new occurrence takes today, today's weekday as day index,
        // and week index -1.
        assertEquals(listOf(today, today.dayOfWeek.value - 1, -1), listOf(first.date, first.dayIndex, first.weekIndex))
        // A seeded Wednesday of the second rotation week, with times, count and position
        val seeded = editor().apply { setCount(2); setPosition(3) }.newLesson(monday.plusDays(9), 600, 645).first()
        // Nine days after week 0's Monday is the Wednesday of week 1, giving day index 2 and week
        // index 1. The count 2 and position 3 set beforehand are copied into the occurrence.
        assertEquals(listOf(monday.plusDays(9), 2, 1), listOf(seeded.date, seeded.dayIndex, seeded.weekIndex))
        assertEquals(listOf(600L, 645L), listOf(seeded.startTime, seeded.endTime))
        assertEquals(listOf(2, 3), listOf(seeded.count, seeded.position))
    }

    @Test
    fun editsFirstOccurrence() {
        val vm = editor().newLesson(monday.plusDays(2), 600, 645)
        vm.setOccurrenceStartTime(660)
        // Moving the start from 600 to 660 shifts the end by the same 45 minutes, to 705.
        assertEquals(listOf(660L, 705L), listOf(vm.first().startTime, vm.first().endTime))
        vm.setOccurrenceEndTime(720)
        vm.setOccurrenceIndex(4)
        vm.setOccurrenceWeekIndex(1)
        vm.setOccurrenceCount(2)
        vm.setOccurrencePosition(5)
        vm.setOccurrenceActive(false)
        // The main looper is drained before the slot and recurrence states are read. The start
        // slot then carries 660 and position 5, and the recurrence state follows the inactive
        // flag.
        idle()
        assertEquals(720L, vm.first().endTime)
        with(vm.first()) { assertEquals(listOf(4, 1, 2, 5), listOf(dayIndex, weekIndex, count, position)) }
        assertEquals(TimeSlotState(emptyList(), 660, 5), vm.getStartSlot().value)
        assertEquals(false, vm.getRecurrenceState().value?.active)
        vm.setOccurrenceDate(monday.plusDays(9))
        assertEquals(monday.plusDays(9), vm.first().date)
        // Weeks start on Sunday here: the Friday of the week holding Wednesday 10 September
        PreferencesHelper.getPreferences(app).edit().putString("pref_first_day", "7").commit()
        vm.alignOccurrenceToWeekday(monday.plusDays(4))
        // From the Wednesday at +9, a Sunday-first week runs from +6 to +12. Aligning to the
        // weekday of +4, a Friday, therefore gives +11.
        assertEquals(monday.plusDays(11), vm.first().date)
    }

    @Test
    fun editsRepeatPattern() {
        val vm = editor().newLesson(monday, 600, 645)
        val labels = vm.getPatternTypeLabels()
        // At interval 1 the labels are singular. After interval 2 the weekly label reads weeks.
        // Toggling Monday on, Thursday on and Monday off leaves only Thursday, stored as its ISO
        // value 4.
        assertEquals(listOf("day", "week", "month", "year"), labels.value?.values?.toList())
        vm.setPatternTypeByLabel("week")
        vm.setRepeatInterval(2)
        idle()
        assertEquals("weeks", labels.value?.get(TypeLabel.WEEKLY))
        vm.toggleRepeatDay(DayOfWeek.MONDAY)
        vm.toggleRepeatDay(DayOfWeek.THURSDAY)
        vm.toggleRepeatDay(DayOfWeek.MONDAY)
        val end = monday.plusMonths(3)
        vm.setRepeatEndDate(end)
        val pattern = vm.first().pattern!!
        assertEquals(listOf(TypeLabel.WEEKLY, 2, setOf(4), end), with(pattern) { listOf(type, interval, weekDays, endDate) })
        vm.clearRepeatEnd()
        // clearRepeatEnd drops the end date. The plural label months is also accepted and switches
        // to monthly while keeping interval 2.
        vm.setPatternTypeByLabel("months")
        with(vm.first().pattern!!) { assertEquals(listOf(TypeLabel.MONTHLY, 2, null), listOf(type, interval, endDate)) }
        // Days apply to weekly patterns only
        vm.toggleRepeatDay(DayOfWeek.FRIDAY)
        assertEquals(setOf(4), vm.first().pattern?.weekDays)
    }

    @Test
    fun replacesAndRemovesOccurrences() {
        val vm = editor().newLesson(monday, 600, 645)
        val firstId = vm.first().id
        // An id already in the list is replaced in place, while the unknown ids o2 and o3 are
        // appended. This gives offsets of 1, 3 and 4 days from Monday.
        vm.replaceOccurrence(firstId, occurrence(firstId, monday.plusDays(1)))
        vm.replaceOccurrence("o2", occurrence("o2", monday.plusDays(3)))
        vm.replaceOccurrence("o3", occurrence("o3", monday.plusDays(4)))
        assertEquals(listOf(1L, 3L, 4L), vm.getOccurrences().value?.map { monday.until(it.date).days.toLong() })
        // Removing o2 succeeds, but the first occurrence and an id not in the list are refused
        // with false.
        assertTrue(vm.removeOccurrence(vm.getOccurrences().value!![1]))
        assertFalse(vm.removeOccurrence(vm.first()))
        assertFalse(vm.removeOccurrence(occurrence("o9", monday)))
        idle()
        val items = vm.getOccurrenceState().value?.items
        assertEquals(listOf(firstId to false, "o3" to true), items?.map { it.occurrence.id to it.removable })
    }

    @Test
    fun savesNewAndEditedLessons() = runBlocking {
        val unloaded = editor().newLesson(monday, 600, 645)
        // Without a loaded lesson, saveLesson refuses and returns false.
        assertFalse(unloaded.saveLesson(Lesson("x", null, null, "X", 0, null, null, null, null)))
        val vm = editor().newLesson(monday, 600, 645)
        vm.setTeachers(listOf(teacher))
        idle()
        // saveNewLesson replaces the empty id with a generated one. It takes the active timetable
        // tt1 and the teachers set on the model, and points its occurrence at the new lesson id.
        assertTrue(vm.saveNewLesson(Lesson("", null, null, "Physics", 3, "Lab", null, subject, null)))
        val saved = app.lessonRepository.getLessons("p1").single()
        assertNotEquals("", saved.id)
        assertEquals(listOf("tt1", "Ms Reed"), listOf(saved.timetableId, saved.teachers?.single()?.name))
        assertEquals(listOf(saved.id), saved.occurrences?.map { it.lessonId })

        val edit = editor()
        edit.loadLessonById(saved.id).finish()
        edit.setOccurrenceStartTime(700)
        edit.replaceOccurrence("o2", occurrence("o2", monday.plusDays(1)))
        // saveLesson keeps the loaded id and ignores the empty id passed in. It stores the edited
        // first occurrence (700) followed by the added o2, whose helper start is 480.
        assertTrue(edit.saveLesson(Lesson("", null, null, "Physics II", 3, "Lab", null, subject, null)))
        val updated = app.lessonRepository.getLessons("p1").single()
        assertEquals(listOf(saved.id, "Physics II"), listOf(updated.id, updated.name))
        assertEquals(listOf(700L, 480L), updated.occurrences?.map { it.startTime })
    }

    @Test
    fun collaborativeLessonsGoThroughItsRepository() = runBlocking {
        val shared = CollaborativeTimetable(
            "c1", null, "Shared", null, WEEKLY, HOUR, 5, 1, null, null, null, null, weekdays, emptyList(), "r1",
            null, "owner", listOf("owner")
        )
        // Publishing a shared timetable and selecting its id makes it the active timetable. Saving
        // then goes to the collaborative server and leaves p1 with no local lessons.
        CollaborativeServer.timetables.value = mapOf("c1" to shared)
        PreferencesHelper.getPreferences(app).edit().putString("selected_timetable_id", "c1").commit()
        val vm = editor().newLesson(monday, 600, 645)
        assertEquals("c1", vm.getActiveTimetable().value?.id)
        assertTrue(vm.saveNewLesson(Lesson("", null, null, "Choir", 2, null, null, null, null)))
        assertTrue(app.lessonRepository.getLessons("p1").isEmpty())
        val id = CollaborativeServer.lessons.value.values.single { it.name == "Choir" }.id

        val edit = editor()
        edit.loadLessonById(id).finish()
        assertEquals("Choir", edit.getLessonName().value)
        // Both the replaced first occurrence and the appended o2 are written back to the
        // collaborative repository, in list order.
        edit.replaceOccurrence(edit.first().id, occurrence(edit.first().id, monday.plusDays(2)))
        edit.replaceOccurrence("o2", occurrence("o2", monday.plusDays(4)))
        assertTrue(edit.saveLesson(Lesson("", null, null, "Choir", 2, null, null, null, null)))
        val stored = app.collaborativeTimetableRepository.getLesson(id)!!
        assertEquals(listOf(monday.plusDays(2), monday.plusDays(4)), stored.occurrences?.map { it.date })
    }

    @Test
    fun editRules() {
        val vm = editor().apply { setStartTime(-30); setEndTime(2000) }
        // Times are clamped to one day in minutes: -30 becomes 0 and 2000 becomes 1439.
        assertEquals(listOf(0L, 1439L), listOf(vm.getStartTime(), vm.getEndTime()))
        vm.newLesson(monday, 600, 1430)
        // The end stays put when moving it along would leave the day
        vm.setOccurrenceStartTime(620)
        assertEquals(listOf(620L, 1430L), listOf(vm.first().startTime, vm.first().endTime))
        // Day indexes stop below the timetable's day count
        vm.setOccurrenceIndex(5)
        assertEquals(0, vm.first().dayIndex)
        // A label the editor does not show clears the pattern
        vm.setPatternTypeByLabel("day")
        assertEquals(TypeLabel.DAILY, vm.first().pattern?.type)
        vm.setPatternTypeByLabel("fortnight")
        assertNull(vm.first().pattern)
    }
}
