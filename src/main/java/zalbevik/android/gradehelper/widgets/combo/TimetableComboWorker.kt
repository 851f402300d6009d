/*
 * Refreshes every timetable combo widget instance in the background through WorkManager. doWork
 * writes an idle state, loads the upcoming-class state, then writes that result; on failure it
 * writes an error state and asks to retry. syncTimetable puts one shared state into each instance
 * and redraws them, while the companion schedules a 30-minute periodic job or a one-off run.
 */
package zalbevik.android.gradehelper.widgets.combo

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import zalbevik.android.gradehelper.widgets.upcoming.UpcomingClassState
import zalbevik.android.gradehelper.widgets.upcoming.UpcomingStateDefinition
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import widgetstate.UpcomingClassStateLoader
import app.widgets.combo.TimetableComboWidget

class TimetableComboWorker(
    val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        val service = Executors.newSingleThreadExecutor()
        // use closes the dispatcher when the block ends, which shuts down the single-thread
        // executor created for this run.
        return service.asCoroutineDispatcher().use { withContext(it) {
            val manager = GlanceAppWidgetManager(context)
            val glanceIds = manager.getGlanceIds(TimetableComboWidget::class.java)
            try {
                // Idle is written before loading, so during the load each widget holds that state
                // rather than the previous result.
                syncTimetable(glanceIds, UpcomingClassState.Idle)
                val timetableState = UpcomingClassStateLoader.load(context)
                syncTimetable(glanceIds, timetableState)
                return@withContext Result.success()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("GlanceTComboWorker", "State update failed", e)
                syncTimetable(glanceIds, UpcomingClassState.Error(e.message ?: ""))
                // runAttemptCount starts at 0, so retries continue until the run whose count is
                // 100, the 101st attempt, which reports failure.
                if (this@TimetableComboWorker.runAttemptCount >= 100)
                    return@withContext Result.failure()
                return@withContext Result.retry()
            }
        } }
    }

    private suspend fun syncTimetable(
        glanceIds: List<GlanceId>,
        timetableState: UpcomingClassState
    ) {
        glanceIds.forEach { id ->
            updateAppWidgetState(context, UpcomingStateDefinition, id) { timetableState }
        }
        // Every instance is redrawn once, after all state writes, rather than once per id.
        TimetableComboWidget().updateAll(context)
    }

    companion object {
        private val uniqueWorkName = TimetableComboWorker::class.java.simpleName

        fun cancelWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
        }

        fun enqueueWork(context: Context, force: Boolean = false) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                uniqueWorkName,
                if (force) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    TimetableComboWorker::class.java,
                    Duration.ofMinutes(30),
                ).build()
            )
        }

        /**
         * Uses a different unique name from the periodic job, so both can coexist, and KEEP
         * ignores a new request while one is still pending or running.
         */
        fun enqueueOneTimeWork(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "Unique$uniqueWorkName",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(
                    TimetableComboWorker::class.java,
                ).build()
            )
        }
    }
}
