@file:UseSerializers(LocalDateIso::class)

package zalbevik.android.gradehelper.realm

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * How a lesson occurrence repeats. An [interval] of 0 means every 1. [weekDays] holds ISO day
 * numbers (1 = Monday) and applies to WEEKLY only; a null [endDate] repeats without end.
 * java.io.Serializable because it travels inside a bundled LessonOccurrence.
 */
@Serializable
class RecurringPattern(
    var type: TypeLabel,
    var interval: Int
) : java.io.Serializable {
    var weekDays: Set<Int>? = null
    var endDate: LocalDate? = null

    enum class TypeLabel { DAILY, WEEKLY, MONTHLY, YEARLY }
}
