/*
 * Handles a tap on a weekly agenda entry by updating its timestamp through PlannerDao and then
 * enqueuing a one-time AgendaWeekWorker refresh.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import app.planner.PlannerDao

class AgendaWeekToggleAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        val eventId = parameters.getOrDefault(eventIdKey, "")
        PlannerDao.updateEntryTimestamp(context, eventId)
        // With forceRefresh left false, the worker skips the Loading state and writes the new week
        // agenda directly.
        AgendaWeekWorker.enqueueOneTimeRefresh(context)
    }

    companion object {
        val eventIdKey = ActionParameters.Key<String>("eventId")
    }
}
