/*
 * Binds the weekly agenda widget to AgendaWeekWidget and starts periodic refreshes when the first
 * instance is added, cancelling them when the last is removed.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class AgendaWeekWidgetProvider : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AgendaWeekWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // With the default KEEP policy, an already scheduled periodic run stays as it is.
        AgendaWeekWorker.schedulePeriodicWork(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        AgendaWeekWorker.cancelWork(context)
    }
}
