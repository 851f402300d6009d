package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.serialization.Serializable
import widgetstate.JsonStateDefinition

/** What the agenda widget shows; written by [AgendaWorker]. */
@Serializable
sealed interface AgendaInfo {
    @Serializable
    data object Loading : AgendaInfo

    @Serializable
    data class Data(val agenda: AgendaData) : AgendaInfo

    @Serializable
    data class Error(val message: String) : AgendaInfo
}

/** What the agenda week widget shows; written by [AgendaWeekWorker]. */
@Serializable
sealed interface AgendaWeekInfo {
    @Serializable
    data object Loading : AgendaWeekInfo

    @Serializable
    data class Loaded(val config: AgendaData) : AgendaWeekInfo

    @Serializable
    data class NeedsUpdate(val message: String) : AgendaWeekInfo
}

object AgendaInfoStateDefinition :
    JsonStateDefinition<AgendaInfo>("agenda_info_", AgendaInfo.serializer(), AgendaInfo.Loading)

object AgendaWeekInfoStateDefinition :
    JsonStateDefinition<AgendaWeekInfo>("agenda_week_info_", AgendaWeekInfo.serializer(), AgendaWeekInfo.Loading)

/** Reload icon and retry of the agenda widget: a forced one-time load. */
class AgendaInfoReloadOnceAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        AgendaWorker.enqueueOneTime(context, true)
}

/** Reload icon and retry of the agenda week widget: a forced one-time load. */
class AgendaWeekInfoReloadOnceAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        AgendaWeekWorker.enqueueOneTimeRefresh(context, true)
}
