/*
 * Serializable holder mapping each calendar date to the list of lessons on that day.
 */
package zalbevik.android.gradehelper.widgets.day

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import model.LessonWrapper

@Serializable
data class TimetableDayData (
    val lessons: Map<LocalDate, List<LessonWrapper>>
)
