/*
 * Hosts the timetable combo widget and ties its periodic background refresh to whether any
 * instance of it is placed.
 */
package zalbevik.android.gradehelper.widgets.combo

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import app.widgets.combo.TimetableComboWidget

class TimetableComboReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = TimetableComboWidget()

    /**
     * Runs when the last instance is removed, so the periodic refresh stops.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        TimetableComboWorker.cancelWork(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        TimetableComboWorker.enqueueWork(context)
    }
}
