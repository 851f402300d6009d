package app.timetable

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import preferences.PreferencesHelper
import scheduling.ScheduleUtils
import zalbevik.android.gradehelper.realm.Hour
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.RecurringPattern.TypeLabel
import zalbevik.android.gradehelper.realm.Timetable

/** Which lessons of a timetable fall on a date. */
object EntryProvider {
    enum class SortMode { TIME, PERIOD }

    /** Pref `pref_timetable_sort` (TIME or PERIOD); null when unset, so each timetable sorts by its own mode. */
    fun getSortMode(context: Context): SortMode? =
        PreferencesHelper.getPreferences(context).getString("pref_timetable_sort", null)
            ?.let { name -> SortMode.entries.firstOrNull { it.name == name } }

    /**
     * The occurrences of [timetable]'s lessons on [date], sorted by [sortMode] (null: by the timetable's mode).
     * WEEKLY occurrences fall on their day index in their rotation week (week index −1 = every week); SHIFT
     * occurrences on their date and the repeats of their pattern. Inactive occurrences and dates outside the
     * timetable give nothing. In PERIOD mode the times come from [hours].
     */
    fun getEntriesForDate(
        hours: List<Hour>,
        date: LocalDate,
        timetable: Timetable,
        lessons: List<Lesson>,
        sortMode: SortMode?
    ): List<TimetableEntry> {
        val week = ScheduleUtils.getWeekIndex(date, timetable, emptyList())
        if (week < 0) return emptyList()
        val entries = lessons.filter { it.timetableId == timetable.id }.flatMap { lesson ->
            lesson.occurrences.orEmpty()
                .filter { it.active != false && fallsOn(it, date, timetable.type, week) }
                .map { entry(lesson, it, date, timetable.mode, hours) }
        }
        val mode = sortMode ?: if (timetable.mode == Timetable.OccurrenceMode.PERIOD) SortMode.PERIOD else SortMode.TIME
        return entries.sortedWith(
            if (mode == SortMode.PERIOD) compareBy({ it.period }, { it.time }) else compareBy({ it.time }, { it.period })
        )
    }

    private fun fallsOn(o: LessonOccurrence, date: LocalDate, type: Timetable.TimetableType, week: Int): Boolean {
        if (type == Timetable.TimetableType.WEEKLY) {
            return o.dayIndex == date.dayOfWeek.value - 1 && (o.weekIndex == -1 || o.weekIndex == week)
        }
        val start = o.date
        val pattern = o.pattern ?: return date == start
        if (date.isBefore(start) || pattern.endDate?.isBefore(date) == true) return false
        val every = pattern.interval.coerceAtLeast(1).toLong()
        return when (pattern.type) {
            TypeLabel.DAILY -> ChronoUnit.DAYS.between(start, date) % every == 0L
            TypeLabel.WEEKLY -> date.dayOfWeek.value in (pattern.weekDays?.ifEmpty { null } ?: setOf(start.dayOfWeek.value)) &&
                ChronoUnit.WEEKS.between(start.with(DayOfWeek.MONDAY), date.with(DayOfWeek.MONDAY)) % every == 0L
            TypeLabel.MONTHLY -> date.dayOfMonth == start.dayOfMonth && ChronoUnit.MONTHS.between(start, date) % every == 0L
            TypeLabel.YEARLY -> date.dayOfMonth == start.dayOfMonth && date.month == start.month &&
                ChronoUnit.YEARS.between(start, date) % every == 0L
        }
    }

    private fun entry(lesson: Lesson, o: LessonOccurrence, date: LocalDate, mode: Timetable.OccurrenceMode, hours: List<Hour>): TimetableEntry {
        val byPeriod = mode == Timetable.OccurrenceMode.PERIOD
        val lastPeriod = o.position?.plus((o.count ?: 1).coerceAtLeast(1) - 1)
        val start = if (byPeriod) hours.firstOrNull { it.period == o.position }?.startTime else o.startTime
        val end = if (byPeriod) hours.firstOrNull { it.period == lastPeriod }?.endTime else o.endTime
        return TimetableEntry(lesson, o, date, mode, start, o.position, start, end)
    }
}
