/*
 * Refreshes every placed TimetableDayWidget in the background through WorkManager. The companion
 * schedules a unique periodic run every 30 minutes or a unique one-off run, or cancels the
 * periodic one, and each run executes doWork. doWork writes a Loading state to each widget,
 * fetches the current state from the repository, then writes that state to each widget and redraws
 * them. On failure it writes NoLessons with the error message and asks WorkManager to retry.
 */
package zalbevik.android.gradehelper.widgets.day

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import data.TimetableDayRepository
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

class TimetableDayWorker(
    val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    companion object {
        /**
         * The periodic work is keyed by this name, while the one-off work uses a prefixed variant,
         * so cancelWork only stops the periodic chain.
         */
        private val uniqueWorkName = TimetableDayWorker::class.java.simpleName

        fun cancelWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
        }

        /**
         * When replace is false, KEEP leaves an already scheduled periodic chain untouched; when
         * it is true, REPLACE cancels that chain and starts a new 30-minute schedule.
         */
        fun enqueueWork(context: Context, replace: Boolean = false) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                uniqueWorkName,
                if (replace) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<TimetableDayWorker>(Duration.ofMinutes(30)).build()
            )
        }

        /**
         * KEEP means a call made while a one-off refresh is still pending or running is ignored
         * rather than queueing another.
         */
        fun enqueueOneTime(context: Context) {
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "Unique$uniqueWorkName",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequestBuilder<TimetableDayWorker>().build()
                )
        }
    }

    /**
     * Stores the same state for each widget id, then updateAll redraws all TimetableDayWidget
     * instances so they render it; an empty id list only triggers the redraw.
     */
    private suspend fun updateLessons(glanceIdList: List<GlanceId>, state: TimetableDayInfo) {
        glanceIdList.forEach { glanceId ->
            updateAppWidgetState(context, DayStateDefinition, glanceId) {
                state
            }
        }
        TimetableDayWidget().updateAll(context)
    }

    override suspend fun doWork(): Result {
        // A new single-thread executor is created for each run, and use closes its dispatcher,
        // shutting the executor down, when the block returns or throws.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val coroutineDispatcher = executor.asCoroutineDispatcher()
        return coroutineDispatcher.use { withContext(it) {
            val glanceManager = GlanceAppWidgetManager(context)
            val glanceIds = glanceManager.getGlanceIds(TimetableDayWidget::class.java)

            try {
                // Loading is written before the fetch, replacing any earlier NoLessons shown.
                updateLessons(glanceIds, TimetableDayInfo.Loading)

                val state = TimetableDayRepository.fetchState(context)

                updateLessons(glanceIds, state)

                Result.success()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("GlanceTDCWorker", "State update failed", e)
                // Widgets show error text instead of staying in Loading; a null message becomes an
                // empty string.
                updateLessons(glanceIds, TimetableDayInfo.NoLessons(e.message.orEmpty()))
                // Give up after 100 attempts
                if (runAttemptCount < 100) Result.retry() else Result.failure()
            }
        } }
    }
}
