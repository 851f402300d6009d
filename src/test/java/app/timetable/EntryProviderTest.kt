/*
 * Tests how EntryProvider.getEntriesForDate picks and orders a timetable's lesson occurrences for
 * one date. It also tests how ScheduleUtils turns a date into a rotation week index or a
 * school-day index. The fixtures centre on one fixed Monday. The timetable is dated from a week
 * before that Monday to two months after and has Monday, Wednesday and Friday as its days. ids()
 * passes no events and keeps only lesson ids, so each assertion reads as the ordered list of
 * lessons on a date.
 */
package app.timetable

import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import scheduling.ScheduleUtils
import scheduling.WeekSettings
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.RecurringPattern
import zalbevik.android.gradehelper.realm.RecurringPattern.TypeLabel
import zalbevik.android.gradehelper.realm.Timetable

class EntryProviderTest {
    private val monday = LocalDate.of(2026, 3, 9)

    /**
     * weeks sets the rotation length; every other constructor value is the same in every test.
     */
    private fun timetable(type: Timetable.TimetableType, weeks: Int = 1) = Timetable(
        "t", "p", "T", null, type, Timetable.OccurrenceMode.HOUR, 3, weeks, null,
        monday.minusWeeks(1), monday.plusMonths(2), monday, listOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY),
        emptyList(), null
    )

    /**
     * Each lesson carries exactly one occurrence and belongs to timetable t unless told otherwise.
     */
    private fun lesson(id: String, occurrence: LessonOccurrence, timetableId: String = "t") =
        Lesson(id, "p", timetableId, id, 0, null, null, null, null).apply { occurrences = listOf(occurrence) }

    /**
     * Builds an occurrence on a weekday index and a rotation week, lasting 45 minutes from start.
     * Week -1 repeats every week, as the lesson named every shows.
     */
    private fun weekly(day: Int, week: Int, start: Long, active: Boolean? = null) =
        LessonOccurrence("o", null, monday, day, week, start, start + 45, active, null, start.toInt(), 1)

    /**
     * Builds an occurrence from 480 to 525 anchored on the test Monday. A null type gives no
     * pattern; otherwise the pattern carries the interval and the optional weekdays and end date.
     */
    private fun repeating(type: TypeLabel?, interval: Int = 1, days: Set<Int>? = null, end: LocalDate? = null) =
        LessonOccurrence("o", null, monday, 0, -1, 480, 525, true, type?.let {
            RecurringPattern(it, interval).apply { weekDays = days; endDate = end }
        }, null, null)

    private fun ids(timetable: Timetable, lessons: List<Lesson>, date: LocalDate, mode: EntryProvider.SortMode? = null) =
        EntryProvider.getEntriesForDate(emptyList(), date, timetable, lessons, mode).map { it.lesson.id }

    @Test
    fun weeklyTimetablesPlaceOccurrencesByDayAndRotationWeek() {
        val lessons = listOf(
            lesson("every", weekly(0, -1, 600)), lesson("odd", weekly(0, 1, 480)), lesson("even", weekly(0, 0, 500)),
            lesson("off", weekly(0, -1, 300, active = false)), lesson("tuesday", weekly(1, -1, 480)),
            lesson("elsewhere", weekly(0, -1, 480), timetableId = "x")
        )
        val table = timetable(Timetable.TimetableType.WEEKLY, weeks = 2)
        // With a two-week rotation the Monday falls in week 0, so even (500) and every (600)
        // appear, ordered by start. off is inactive, tuesday is on day 1, and elsewhere belongs to
        // another timetable.
        assertEquals(listOf("even", "every"), ids(table, lessons, monday))
        // One week later, and also one week earlier, the rotation is in week 1, giving odd at 480
        // before every at 600.
        assertEquals(listOf("odd", "every"), ids(table, lessons, monday.plusWeeks(1)))
        assertEquals(listOf("odd", "every"), ids(table, lessons, monday.minusWeeks(1)))
        // Day index 1 is the Tuesday after the Monday.
        assertEquals(listOf("tuesday"), ids(table, lessons, monday.plusDays(1)))
        // Outside the timetable's start and end dates nothing falls.
        assertEquals(emptyList<String>(), ids(table, lessons, monday.minusWeeks(2)))
        assertEquals(emptyList<String>(), ids(table, lessons, monday.plusMonths(3)))
        // By position in PERIOD order, by start time in TIME order.
        val periods = listOf(lesson("a", weekly(0, -1, 600).apply { position = 1 }), lesson("b", weekly(0, -1, 480)))
        // PERIOD orders by position, where a was given 1 and so comes first. TIME orders by start,
        // so b at 480 comes before a at 600.
        assertEquals(listOf("a", "b"), ids(table, periods, monday, EntryProvider.SortMode.PERIOD))
        assertEquals(listOf("b", "a"), ids(table, periods, monday, EntryProvider.SortMode.TIME))
    }

    @Test
    fun shiftOccurrencesRepeatByTheirPattern() {
        val lessons = listOf(
            lesson("once", repeating(null).apply { date = monday.plusDays(1) }),
            lesson("daily", repeating(TypeLabel.DAILY, interval = 2, end = monday.plusDays(6))),
            lesson("weekly", repeating(TypeLabel.WEEKLY, interval = 2, days = setOf(1, 3))),
            lesson("monthly", repeating(TypeLabel.MONTHLY, interval = 0)),
            lesson("yearly", repeating(TypeLabel.YEARLY))
        )
        val table = timetable(Timetable.TimetableType.SHIFT)
        fun on(days: Long) = ids(table, lessons, monday.plusDays(days))
        // On day 0 the daily, weekly, monthly and yearly patterns all start from the anchor
        // Monday. once is dated the next day, so it appears only on day 1.
        assertEquals(listOf("daily", "weekly", "monthly", "yearly"), on(0))
        assertEquals(listOf("once"), on(1))
        // Day 2 is a Wednesday. daily runs on days 0, 2, 4 and 6, and weekly lists weekdays 1 and
        // 3, which the results show as Monday and Wednesday.
        assertEquals(listOf("daily", "weekly"), on(2))
        // Day 6 is daily's last run because its end date is included. Day 8 would fit the interval
        // but lies past the end.
        assertEquals(listOf("daily"), on(6))
        assertEquals(emptyList<String>(), on(7))
        assertEquals(emptyList<String>(), on(8))
        // weekly skips the next week because of its interval of 2, and returns on day 14.
        assertEquals(listOf("weekly"), on(14))
        // Day 31 is the same day of the following month, and an interval of 0 still repeats
        // monthly.
        assertEquals(listOf("monthly"), on(31))
        // Patterns do not reach back before their anchor date.
        assertEquals(emptyList<String>(), on(-1))
    }

    @Test
    fun scheduleIndexesCountWeeksFromTheStartAndShiftDaysOverSchoolDays() {
        val sunday = WeekSettings(DayOfWeek.SUNDAY)
        val days = listOf(DayOfWeek.MONDAY)
        // With weeks starting Monday, the Saturday before the start lies in an earlier week, so
        // the index is -1.
        assertEquals(-1, ScheduleUtils.getWeekIndex(monday.minusDays(2), monday, 5, 3, WeekSettings(DayOfWeek.MONDAY), days))
        // With weeks starting Sunday, the Sunday before the start shares its week and gets index
        // 0.
        assertEquals(0, ScheduleUtils.getWeekIndex(monday.minusDays(1), monday, 5, 3, sunday, days))
        // Five weeks on, the index is 2, which is 5 mod 3.
        assertEquals(2, ScheduleUtils.getWeekIndex(monday.plusWeeks(5), monday, 5, 3, sunday, days))

        // Moving startDate to the Monday makes day counting begin there.
        val shift = timetable(Timetable.TimetableType.SHIFT).apply { startDate = monday }
        val holidays = listOf(Holiday("h", "p", "H", monday.plusDays(4), monday.plusDays(7)))
        fun day(days: Long) = ScheduleUtils.getDayIndex(monday.plusDays(days), shift, sunday, holidays)
        // School days: Mon 0, Wed 1, (Fri and next Mon are holidays), Wed 2, Fri 0.
        assertEquals(listOf(0, -1, 1, -1, -1, -1, -1, -1, -1, 2, -1, 0), (0L..11L).map(::day))
        // A date before the start date has no index.
        assertEquals(-1, day(-7))
        // A WEEKLY timetable gives the Tuesday index 1 although Tuesday is not one of its school
        // days, so the shift counting above does not apply to it.
        assertEquals(1, ScheduleUtils.getDayIndex(monday.plusDays(1), timetable(Timetable.TimetableType.WEEKLY), sunday, holidays))
    }
}
