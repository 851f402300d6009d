/*
 * Refreshes every upcoming-class widget in the background. Each run puts Idle into every widget's
 * Glance state and loads a new UpcomingClassState, or an Error if the load throws, then redraws
 * all instances. Failed runs ask WorkManager to retry up to a set count. The companion schedules a
 * repeating job, a one-time job under a second unique name, and cancels the repeating one.
 */
package zalbevik.android.gradehelper.widgets.upcoming

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import widgetstate.UpcomingClassStateLoader

/**
 * Worker used to update the widget UI every 30 minutes.
 */
class TimetableUpcomingClassWorker(
    val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        // The body runs on a new single-thread executor, and use closes its dispatcher when the
        // block ends.
        return Executors.newSingleThreadExecutor().asCoroutineDispatcher().use { withContext(it) {
            // The ids are read outside try so the catch branch can write Error to the same
            // widgets; a throw here escapes doWork.
            val glanceIds = GlanceAppWidgetManager(context).getGlanceIds(TimetableUpcomingClassWidget::class.java)

            try {
                // Widgets show Idle until the load below returns and replaces it.
                updateLessons(glanceIds, UpcomingClassState.Idle)
                val classState = UpcomingClassStateLoader.load(context)
                updateLessons(glanceIds, classState)

                Result.success()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a stopped worker is not shown as Error or retried.
                throw e
            } catch (exception: Exception) {
                Log.e("GlanceTUCWorker", "State update failed", exception)
                // A null exception message becomes an empty string.
                updateLessons(glanceIds, UpcomingClassState.Error(message = exception.message.orEmpty()))

                // runAttemptCount is 0 on the first run, so counts 0 to 99 retry and the run at
                // count 100 fails.
                if (runAttemptCount < 100) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
        } }
    }

    private suspend fun updateLessons(
        glanceIds: List<GlanceId>,
        data: UpcomingClassState
    ) {
        // The lambda ignores the old state, so every widget gets the same value.
        glanceIds.forEach { glanceId ->
            updateAppWidgetState(context, UpcomingStateDefinition, glanceId) {
                data
            }
        }
        // updateAll redraws every instance of this widget class, not just this new object.
        TimetableUpcomingClassWidget().updateAll(context)
    }

    companion object {
        /**
         * The one-time job adds a "Unique" prefix to this name, so the two unique works never
         * collide.
         */
        private val UNIQUE_WORK_NAME = TimetableUpcomingClassWorker::class.java.simpleName

        /**
         * Enqueue periodic work at a regular interval (30 min).
         */
        fun enqueue(context: Context, force: Boolean = false) {
            val workManager = WorkManager.getInstance(context)

            // specify 30 min time to execute minimum
            val repeatingRequest =
                PeriodicWorkRequestBuilder<TimetableUpcomingClassWorker>(Duration.ofMinutes(30L))
                    .build()
            // Keep existing work with the same UNIQUE_WORK_NAME unless force is set.
            workManager.enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                if (force) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
                repeatingRequest
            )
        }

        /**
         * Enqueue one-time work that begins immediately
         */
        fun enqueueOneTime(context: Context) {
            val workManager = WorkManager.getInstance(context)

            val oneTimeRequest =
                OneTimeWorkRequestBuilder<TimetableUpcomingClassWorker>()
                    .build()
            // With KEEP, a call made while a one-time run is still pending or running is dropped.
            workManager.enqueueUniqueWork(
                "Unique$UNIQUE_WORK_NAME",
                ExistingWorkPolicy.KEEP,
                oneTimeRequest
            )
        }

        /**
         * Cancel the periodic work by name.
         */
        fun cancel(context: Context) {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
        }
    }

}
