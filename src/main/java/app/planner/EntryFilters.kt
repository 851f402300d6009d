package app.planner

import app.timetable.TimetableEntry
import zalbevik.android.gradehelper.realm.Timetable
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate

/**
 * Filters a list of [TimetableEntry] objects to those whose date matches the given [date].
 *
 * @param date The date to match against.
 * @return Only the entries whose date equals [date].
 */
fun List<TimetableEntry>.filterByDate(date: LocalDate): List<TimetableEntry> =
    filter { it.date.isEqual(date.toJavaLocalDate()) }

/**
 * Filters a list of [TimetableEntry] objects to those that have not yet passed the given [instant].
 *
 * For [Timetable.OccurrenceMode.HOUR] mode entries, the entry's date combined with its hour field
 * (minutes of the day) is compared with [instant]. For all other modes, only the date is compared.
 *
 * @param instant The current date and time used as the reference point.
 * @return Only the entries whose start is greater than or equal to [instant].
 */
fun List<TimetableEntry>.filterByInstant(instant: LocalDateTime): List<TimetableEntry> =
    filter { entry ->
        val date = entry.date.toKotlinLocalDate()
        if (entry.mode == Timetable.OccurrenceMode.HOUR) {
            // hour holds minutes of the day, so it is multiplied by 60 to get seconds: 510 gives
            // 30600, which is 08:30. A null hour counts as midnight.
            val time = LocalTime.fromSecondOfDay((entry.hour ?: 0L).toInt() * 60)
            // An entry starting exactly at instant is kept. In other modes every entry dated today
            // is kept regardless of the time.
            LocalDateTime(date, time) >= instant
        } else date >= instant.date
    }
