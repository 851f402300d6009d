/*
 * Robolectric tests of PlannerDao against the app's real repositories, seeded through
 * MyApplication before each call. Dates are offsets from today, so the expectations hold on any
 * run day. Agenda results are maps from dates to events, and the ids helper turns them into
 * ordered pairs, so each assertion checks key order as well as contents. Timetable tests build one
 * weekly timetable with two hours and a lesson per slot, then read back the entries derived for a
 * window of days. The last test checks timestamp toggling and failure on a corrupt database file.
 */
package app.planner

import io.realm.Realm
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.toJavaLocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.Hour
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class PlannerDaoTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val today = LocalDate.now()

    /**
     * deleted fills the event's deleted flag, and planner lets one event belong to another planner
     * so the planner filter can be checked.
     */
    private fun homework(id: String, days: Long, planner: String = "p", deleted: Boolean = false) =
        LessonEvent(id, planner, id, today.plusDays(days), null, null, null, deleted, false, null, null)

    private fun event(id: String, days: Long) =
        ExamEvent(id, "p", id, today.plusDays(days), null, null, null, false, false, 0, null, null)

    private fun test(id: String, days: Long) =
        TaskEvent(id, "p", id, today.plusDays(days), null, null, null, false, false, null)

    /**
     * Map iteration order is kept, so comparing the pairs also checks that dates come in ascending
     * order.
     */
    private fun ids(map: Map<kotlinx.datetime.LocalDate, List<AgendaEvent>>) =
        map.entries.map { (date, events) -> date.toJavaLocalDate() to events.map { it.id } }

    private fun addEvents(vararg events: AgendaEvent) = events.forEach { app.eventRepository.insert(it) }

    /**
     * days is an offset from today; the tests fill start for hour-mode timetables and position for
     * period-mode ones.
     */
    private class Slot(val id: String, val days: Long, val start: Long? = null, val position: Int? = null)

    /** A one-week timetable "t" of planner "p" with a lesson per slot; lesson "off" is inactive. */
    private fun addTimetable(mode: Timetable.OccurrenceMode, vararg slots: Slot) = runBlocking {
        val timetable = Timetable(
            "t", "p", "T", null, Timetable.TimetableType.WEEKLY, mode, 5, 1, null, null, null, null,
            DayOfWeek.entries, listOf(Hour(1, 480, 525), Hour(2, 530, 575)), null
        )
        /**
         * replaceAll leaves "t" as the only timetable.
         */
        app.timetableRepository.replaceAll(listOf(timetable))
        for (slot in slots) {
            val lesson = Lesson(slot.id, null, null, slot.id, 0, null, null, null, null).apply { this.timetable = timetable }
            app.lessonRepository.insertLesson(lesson)
            val date = today.plusDays(slot.days)
            // Each occurrence takes its weekday as day index (Monday is 0), week index -1 and a
            // count of 2. It is active unless the slot id is "off".
            val occurrence = LessonOccurrence(
                "o${slot.id}", slot.id, date, date.dayOfWeek.value - 1, -1, slot.start, null, slot.id != "off", null,
                slot.position, 2
            )
            app.occurrenceRepository.replaceOccurrences(listOf(occurrence), lesson)
        }
    }

    @Test
    fun groupedEntriesAreThePlannersLiveEventsInTheRangeByAscendingDate() = runBlocking {
        val end = kotlinx.datetime.LocalDate(2100, 1, 1)
        // Before any planner exists the result is an empty map, even over a range of a century.
        assertEquals(emptyMap<Any, Any>(), PlannerDao.getGroupedEntries(app, kotlinx.datetime.LocalDate(2000, 1, 1), end))
        app.plannerRepository.insert(Planner("p", "Planner"))
        // Of the six events only e1, t1 and h1 qualify. gone is deleted, late lies ten days out,
        // past the five-day end, and other belongs to planner q. Dates without qualifying events
        // get no key.
        addEvents(
            homework("h1", 2), event("e1", 0), test("t1", 0), homework("gone", 1, deleted = true),
            homework("late", 10), homework("other", 0, planner = "q")
        )
        // The java date is carried over through its ISO text.
        val start = kotlinx.datetime.LocalDate.parse(today.toString())
        val grouped = PlannerDao.getGroupedEntries(app, start, kotlinx.datetime.LocalDate.parse(today.plusDays(5).toString()))
        assertEquals(listOf(today to listOf("e1", "t1"), today.plusDays(2) to listOf("h1")), ids(grouped))
    }

    @Test
    fun upcomingEntriesRunFromTodayToSevenDaysAhead() = runBlocking {
        app.plannerRepository.insert(Planner("p", "Planner"))
        // The window is inclusive at both ends: week at +7 is kept, while past at -1 and later at
        // +8 are not. The deleted gone is skipped even though it lies inside the window.
        addEvents(homework("week", 7), homework("past", -1), test("now", 0), homework("later", 8), homework("gone", 3, deleted = true))
        assertEquals(listOf(today to listOf("now"), today.plusDays(7) to listOf("week")), ids(PlannerDao.getUpcomingEntries(app)))
    }

    @Test
    fun weekTimetablesGiveEachDayItsLessonsInTimeOrder() = runBlocking {
        app.plannerRepository.insert(Planner("p", "Planner"))
        // With a planner but no timetable the map is empty.
        assertEquals(emptyMap<Any, Any>(), PlannerDao.getWeekTimetables(app, 1))
        addTimetable(
            Timetable.OccurrenceMode.HOUR,
            Slot("late", 0, 600), Slot("early", 0, 480), Slot("next", 1, 500), Slot("off", 0, 400)
        )
        // With 1 the map spans yesterday to tomorrow and keeps a key for a day without lessons,
        // unlike the agenda maps. The missing inactive off and early (480) before late (600) show
        // both the active filter and the time sort.
        val days = PlannerDao.getWeekTimetables(app, 1).entries.map { (date, entries) -> date.toJavaLocalDate() to entries.map { it.lesson.id } }
        assertEquals(
            listOf(today.minusDays(1) to emptyList(), today to listOf("early", "late"), today.plusDays(1) to listOf("next")),
            days
        )
    }

    @Test
    fun weekTimetableEntriesListTodayAndTheNextSevenDaysInDayOrder() = runBlocking {
        // Without a planner the list is empty.
        assertEquals(emptyList<Any>(), PlannerDao.getWeekTimetableEntries(app))
        app.plannerRepository.insert(Planner("p", "Planner"))
        addTimetable(
            Timetable.OccurrenceMode.PERIOD,
            Slot("second", 0, position = 2), Slot("later", 3, position = 1), Slot("first", 0, position = 1)
        )
        // The window from today to seven days ahead is inclusive, so today's weekly lessons repeat
        // at +7. later at +3 would next fall at +10 and so appears once. Within a day, period 1
        // comes before period 2.
        val entries = PlannerDao.getWeekTimetableEntries(app)
        assertEquals(
            listOf("first" to 0L, "second" to 0L, "later" to 3L, "first" to 7L, "second" to 7L),
            entries.map { it.lesson.id to it.date.toEpochDay() - today.toEpochDay() }
        )
        // Two periods from period 1: hour 1's start to hour 2's end.
        assertEquals(480L to 575L, entries[0].time to entries[0].endTime)
    }

    @Test
    fun updateEntryTimestampTogglesHomeworkAndEventsOnly() = runBlocking {
        // With no planner and no events there is nothing to toggle.
        assertFalse(PlannerDao.updateEntryTimestamp(app, "h"))
        app.plannerRepository.insert(Planner("p", "Planner"))
        addEvents(homework("h", 0), event("e", 1), test("t", 2))
        // Only homework and exams carry a timestamp here; any other entry reads as null.
        suspend fun stamp(id: String) = when (val e = app.eventRepository.getEntry("p", id)) {
            is LessonEvent -> e.timestamp
            is ExamEvent -> e.timestamp
            else -> null
        }
        assertTrue(PlannerDao.updateEntryTimestamp(app, "h"))
        assertTrue(PlannerDao.updateEntryTimestamp(app, "e"))
        assertNotNull(stamp("h"))
        assertNotNull(stamp("e"))
        // A second toggle on h clears the stamp the first one set.
        assertTrue(PlannerDao.updateEntryTimestamp(app, "h"))
        assertNull(stamp("h"))
        // The changes value is recorded before an unknown id is tried and must be unchanged
        // afterwards, so a miss performs no write.
        val writes = Realm.getDefaultInstance().changes.value
        assertFalse(PlannerDao.updateEntryTimestamp(app, "missing"))
        assertEquals(writes, Realm.getDefaultInstance().changes.value)

        // Overwriting the default database file makes openRealm return null, and the toggle then
        // reports false instead of throwing.
        File(app.filesDir, "default.realm").writeText("not a realm")
        assertNull(PlannerDao.openRealm(app))
        assertFalse(PlannerDao.updateEntryTimestamp(app, "e"))
    }
}
