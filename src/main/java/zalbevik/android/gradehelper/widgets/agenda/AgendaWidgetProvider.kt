/*
 * Binds the daily agenda widget to AgendaWidget, scheduling AgendaWorker refreshes when the first
 * instance is added and cancelling them when the last one is removed.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class AgendaWidgetProvider : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = AgendaWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        AgendaWorker.scheduleRefresh(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        AgendaWorker.cancelWork(context)
    }
}
