/*
 * Unit tests for the planner's ordering and filtering helpers, run on in-memory agenda events and
 * timetable entries with no storage behind them. Small builders make each event or entry from an
 * id and a date, and every assertion reads back only ids in result order. The tests cover the two
 * date comparators, filterByDate, filterByInstant and TimetableSlotComparator, where the slot
 * order depends on the timetable's occurrence mode.
 */
package app.planner

import app.timetable.TimetableEntry
import java.time.DayOfWeek
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.toKotlinLocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.realm.Timetable
import java.time.LocalDate as JDate

class EntryOrderTest {
    private val day = JDate.of(2026, 3, 9)

    private fun homework(id: String, date: JDate): AgendaEvent =
        LessonEvent(id, "p", id, date, null, null, null, false, false, null, null)

    private fun test(id: String, date: JDate): AgendaEvent =
        TaskEvent(id, "p", id, date, null, null, null, false, false, null)

    private fun event(id: String, date: JDate): AgendaEvent =
        ExamEvent(id, "p", id, date, null, null, null, false, false, 0, null, null)

    /**
     * Only the occurrence mode varies between calls and every other argument is fixed, so any
     * difference in sort order comes from the mode alone.
     */
    private fun timetable(mode: Timetable.OccurrenceMode) = Timetable(
        "t", "p", "T", null, Timetable.TimetableType.WEEKLY, mode, 5, 1, 8, null, null, null,
        listOf(DayOfWeek.MONDAY), emptyList(), null
    )

    /**
     * The same start and period feed both the occurrence and the entry, and the lesson id is the
     * key the tests read back.
     */
    private fun entry(id: String, date: JDate, mode: Timetable.OccurrenceMode, start: Long?, period: Int?) =
        TimetableEntry(
            Lesson(id, "p", "t", id, 0, null, null, null, null),
            LessonOccurrence(id, id, date, 0, -1, start, null, true, null, period, 1),
            date, mode, start, period, start, null
        )

    @Test
    fun bothDateComparatorsSortByDateKeepingTheOrderOfEqualDates() {
        // The dates arrive out of order, and a1 (homework) and a2 (exam) share the fixed day.
        // Expecting a1 before a2 shows that equal dates compare as equal whatever the event type,
        // so the stable sortedWith keeps their list order.
        val events = listOf(
            event("c", day.plusDays(2)), homework("a1", day), test("b", day.plusDays(1)), event("a2", day)
        )
        for (comparator in listOf(DateComparator(), DateComparatorAlt())) {
            assertEquals(listOf("a1", "a2", "b", "c"), events.sortedWith(comparator).map { it.id })
        }
    }

    @Test
    fun filterByDateKeepsOnlyThatDate() {
        val mode = Timetable.OccurrenceMode.HOUR
        val entries = listOf(entry("a", day, mode, 480, null), entry("b", day.plusDays(1), mode, 480, null),
            entry("c", day, mode, 600, null))
        // b lies one day later and is dropped, while a and c keep their list order despite
        // different start times.
        assertEquals(listOf("a", "c"), entries.filterByDate(day.toKotlinLocalDate()).map { it.lesson.id })
    }

    @Test
    fun filterByInstantComparesTheHourInHourModeAndTheDateOtherwise() {
        val hour = Timetable.OccurrenceMode.HOUR
        val entries = listOf(
            entry("past", day, hour, 480, null),
            entry("exact", day, hour, 510, null),
            entry("later", day, hour, 600, null),
            entry("midnight", day, hour, null, null),
            entry("tomorrowMidnight", day.plusDays(1), hour, null, null),
            entry("periodToday", day, Timetable.OccurrenceMode.PERIOD, null, 1),
            entry("periodYesterday", day.minusDays(1), Timetable.OccurrenceMode.PERIOD, null, 1)
        )
        // Start times are minutes after midnight, so 8:30 is 510. The entry past (480) is dropped,
        // and exact (510) stays because the bound is inclusive. A null start acts as an earlier
        // time: it drops the same-day entry but not tomorrow's. Period-mode entries compare only
        // the date, which keeps today and drops yesterday.
        val instant = LocalDateTime(2026, 3, 9, 8, 30)
        assertEquals(
            listOf("exact", "later", "tomorrowMidnight", "periodToday"),
            entries.filterByInstant(instant).map { it.lesson.id }
        )
    }

    @Test
    fun slotComparatorUsesPeriodInPeriodModeAndTimeOtherwiseWithMissingKeysFirst() {
        // Every entry is in period mode, yet the timetable's mode picks the key. By period the
        // order is b (none), c (1), a (3); by start time it is c (none), a (100), b (900). A
        // missing key sorts first in both cases.
        val entries = listOf(
            entry("a", day, Timetable.OccurrenceMode.PERIOD, 100, 3),
            entry("b", day, Timetable.OccurrenceMode.PERIOD, 900, null),
            entry("c", day, Timetable.OccurrenceMode.PERIOD, null, 1)
        )
        assertEquals(listOf("b", "c", "a"),
            entries.sortedWith(TimetableSlotComparator(timetable(Timetable.OccurrenceMode.PERIOD))).map { it.lesson.id })
        assertEquals(listOf("c", "a", "b"),
            entries.sortedWith(TimetableSlotComparator(timetable(Timetable.OccurrenceMode.HOUR))).map { it.lesson.id })
    }
}
