package zalbevik.android.gradehelper.widgets.upcoming

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.serialization.Serializable
import widgetstate.JsonStateDefinition

/** What the upcoming-class and combo widgets show; written by their workers. */
@Serializable
sealed interface UpcomingClassState {
    @Serializable
    data object Idle : UpcomingClassState

    @Serializable
    data class Loaded(val info: TimetableUpcomingClassData) : UpcomingClassState

    @Serializable
    data class Error(val message: String) : UpcomingClassState
}

object UpcomingStateDefinition :
    JsonStateDefinition<UpcomingClassState>("upcoming_class_", UpcomingClassState.serializer(), UpcomingClassState.Idle)

/** Reload icon and retry of the upcoming-class widget: a one-time load. */
class UpdateInfoAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        TimetableUpcomingClassWorker.enqueueOneTime(context)
}
