package zalbevik.android.gradehelper.widgets.agenda

import zalbevik.android.gradehelper.realm.AgendaEvent
import kotlinx.serialization.Serializable
import java.time.DayOfWeek
import kotlinx.datetime.LocalDate
import zalbevik.android.gradehelper.realm.DayOfWeekIso

/**
 * Events are grouped by date, and AgendaEvent must also be serializable.
 */
@Serializable
data class AgendaData(
    val events: Map<LocalDate, List<AgendaEvent>>,
    @Serializable(with = DayOfWeekIso::class) val firstDayOfWeek: DayOfWeek
)
