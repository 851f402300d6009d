/*
 * Handles a tap on an agenda widget entry by updating that entry's timestamp through PlannerDao
 * and then scheduling an AgendaWorker refresh.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import app.planner.PlannerDao

class AgendaToggleAction : ActionCallback {
    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters
    ) {
        // If the click carried no eventId, the empty string is passed on to the DAO unchanged.
        val eventId = parameters.getOrDefault(eventIdKey, "")
        PlannerDao.updateEntryTimestamp(context, eventId)
        AgendaWorker.scheduleRefresh(context, true)
    }

    companion object {
        val eventIdKey = ActionParameters.Key<String>("eventId")
    }
}
