package zalbevik.android.gradehelper.widgets.agenda

import zalbevik.android.gradehelper.realm.AgendaEvent
import kotlinx.serialization.Serializable

/**
 * Events are grouped by date string, and AgendaEvent must also be serializable.
 */
@Serializable
data class AgendaData(
    val eventsByDate: Map<String, List<AgendaEvent>>
)
