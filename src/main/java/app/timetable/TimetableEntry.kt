@file:UseSerializers(LocalDateIso::class)

package app.timetable

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.LocalDateIso
import zalbevik.android.gradehelper.realm.Timetable

/**
 * One occurrence of a lesson placed on a [date]. [hour] and [time] both hold the start in minutes
 * of the day, [endTime] the end; [period] is the occurrence's position (PERIOD mode).
 */
@Serializable
class TimetableEntry(
    val lesson: Lesson,
    val occurrence: LessonOccurrence,
    val date: LocalDate,
    val mode: Timetable.OccurrenceMode,
    val hour: Long?,
    val period: Int?,
    val time: Long?,
    val endTime: Long?
)
