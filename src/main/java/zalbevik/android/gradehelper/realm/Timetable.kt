@file:UseSerializers(LocalDateIso::class, DayOfWeekIso::class)

package zalbevik.android.gradehelper.realm

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * A timetable of a planner. Open, so a shared timetable (CollaborativeTimetable) can extend it.
 */
@Serializable
open class Timetable(
    var id: String,
    var plannerId: String?,
    var name: String,
    var color: Int?,
    var type: TimetableType,
    var mode: OccurrenceMode,
    var dayCount: Int,
    var numberOfWeeks: Int,
    var numberOfPeriods: Int?,
    var startDate: LocalDate?,
    var endDate: LocalDate?,
    var currentWeekDate: LocalDate?,
    var daysOfWeek: List<DayOfWeek>,
    var schedule: List<Hour>,
    var remoteId: String?
) {

    /** WEEKLY repeats a week layout; SHIFT cycles through [dayCount] days. */
    enum class TimetableType { WEEKLY, SHIFT }

    /** Whether lessons are placed by clock time (HOUR) or by period number (PERIOD). */
    enum class OccurrenceMode { HOUR, PERIOD }
}
