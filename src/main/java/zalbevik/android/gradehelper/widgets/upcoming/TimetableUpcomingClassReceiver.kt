/*
 * Links the upcoming-class widget's lifecycle to TimetableUpcomingClassWorker, starting its
 * periodic job when the first instance appears and cancelling it after the last goes away.
 */
package zalbevik.android.gradehelper.widgets.upcoming

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Widget Provider (BroadcastReceiver) for the upcoming class widget.
 */
class TimetableUpcomingClassReceiver : GlanceAppWidgetReceiver() {
    // Widget rendered by this receiver.
    override val glanceAppWidget: GlanceAppWidget = TimetableUpcomingClassWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // force stays false, so an existing periodic job is kept and its timing is not reset.
        TimetableUpcomingClassWorker.enqueue(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // This stops only the periodic job; the one-time job under its own name is untouched.
        TimetableUpcomingClassWorker.cancel(context)
    }
}
