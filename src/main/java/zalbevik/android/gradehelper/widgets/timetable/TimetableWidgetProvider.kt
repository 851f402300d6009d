/*
 * Ties the day widget to background refresh work: adding the first instance schedules
 * TimetableDayWorker, removing the last cancels it, and TimetableDayWidget does the drawing.
 */
package zalbevik.android.gradehelper.widgets.timetable

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import zalbevik.android.gradehelper.widgets.day.TimetableDayWidget
import zalbevik.android.gradehelper.widgets.day.TimetableDayWorker

/**
 * Widget Provider (BroadcastReceiver) for the timetable day widget.
 */
class TimetableWidgetProvider : GlanceAppWidgetReceiver() {
    // Widget rendered by this receiver.
    override val glanceAppWidget: GlanceAppWidget = TimetableDayWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // onEnabled fires only for the first placed instance, so adding more widgets does not
        // enqueue again.
        TimetableDayWorker.enqueueWork(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // onDisabled fires only after the last instance is removed.
        TimetableDayWorker.cancelWork(context)
    }
}
