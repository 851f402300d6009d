package zalbevik.android.gradehelper.widgets.day

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.serialization.Serializable
import widgetstate.JsonStateDefinition

/** What the day widget shows; written by [TimetableDayWorker]. [NoLessons] is a failed load. */
@Serializable
sealed interface TimetableDayInfo {
    @Serializable
    data object Loading : TimetableDayInfo

    @Serializable
    data class NoLessons(val message: String) : TimetableDayInfo

    @Serializable
    data class Content(val schedule: TimetableDayData) : TimetableDayInfo
}

object DayStateDefinition :
    JsonStateDefinition<TimetableDayInfo>("timetable_day_", TimetableDayInfo.serializer(), TimetableDayInfo.Loading)

/** Retry of the day widget: a one-time load. */
class UpdateInfoAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        TimetableDayWorker.enqueueOneTime(context)
}
