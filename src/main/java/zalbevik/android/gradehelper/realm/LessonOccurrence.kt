@file:UseSerializers(LocalDateIso::class)

package zalbevik.android.gradehelper.realm

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * One placement of a lesson in its timetable: a date with day and week index, a time range in
 * minutes of the day (HOUR mode) or a [position] and period [count] (PERIOD mode), and an optional
 * repeat [pattern]. java.io.Serializable so it can be put in a Bundle.
 */
@Serializable
data class LessonOccurrence(
    val id: String,
    var lessonId: String?,
    var date: LocalDate,
    var dayIndex: Int,
    var weekIndex: Int,
    var startTime: Long?,
    var endTime: Long?,
    var active: Boolean?,
    var pattern: RecurringPattern?,
    var position: Int?,
    var count: Int?
) : java.io.Serializable {

    /** A copy of [other] with its own copy of the pattern, so edits do not leak between them. */
    constructor(other: LessonOccurrence) : this(
        other.id,
        other.lessonId,
        other.date,
        other.dayIndex,
        other.weekIndex,
        other.startTime,
        other.endTime,
        other.active,
        other.pattern?.let(::copyPattern),
        other.position,
        other.count
    )
}

private fun copyPattern(pattern: RecurringPattern): RecurringPattern =
    RecurringPattern(pattern.type, pattern.interval).apply {
        weekDays = pattern.weekDays?.toSet()
        endDate = pattern.endDate
    }
