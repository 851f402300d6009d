/*
 * The Glance action callback for the combo widget's retry. onAction does nothing itself; it only
 * queues TimetableComboWorker's one-time work.
 */
package zalbevik.android.gradehelper.widgets.combo

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback

/** Retry of the combo widget: a one-time load. */
class UpdateInfoAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) =
        TimetableComboWorker.enqueueOneTimeWork(context)
}
