@file:UseSerializers(LocalDateIso::class)

package model

import android.content.Context
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LocalDateIso

/**
 * One lesson on one date, as the widgets show it. [startTime] and [endTime] are minutes of the day.
 */
@Serializable
class LessonWrapper(
    val lesson: Lesson,
    val date: LocalDate,
    val startTime: Long?,
    val endTime: Long?
) {
    /** The start time in the short time style of the context's locale, or "" when unknown. */
    fun getStartHourString(context: Context): String = formatMinutes(context, startTime)

    /** The end time in the short time style of the context's locale, or "" when unknown. */
    fun getEndHourString(context: Context): String = formatMinutes(context, endTime)

    private fun formatMinutes(context: Context, minutes: Long?): String {
        if (minutes == null) return ""
        val locale = context.resources.configuration.locales[0]
        val formatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
        // plusMinutes wraps around midnight, so 1440 gives 00:00.
        return formatter.format(LocalTime.MIN.plusMinutes(minutes))
    }
}
