/*
 * Refreshes the agenda home-screen widgets from a background job. doWork fetches data from
 * AgendaRepository and passes it to updateAgenda, which writes it into every widget's Glance state
 * and redraws them. If the fetch fails, an Error state is written instead. The companion functions
 * schedule a 30-minute periodic job and a one-time job under two different unique names, so
 * neither replaces the other.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import repository.AgendaRepository
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

class AgendaWorker(
    val context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    override suspend fun doWork(): Result {
        // Runs the whole job on one dedicated thread. `use` closes the dispatcher and its executor
        // when the block returns or throws.
        val coroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        return coroutineDispatcher.use { withContext(it) {
            val glanceIds = GlanceAppWidgetManager(context).getGlanceIds(AgendaWidget::class.java)
            try {
                // Loading is shown only on request. Otherwise the old content stays visible until
                // the fetch finishes.
                if (inputData.getBoolean("force_refresh", false)) {
                    updateAgenda(glanceIds, AgendaInfo.Loading)
                }
                val value = AgendaRepository.fetchUpdate(context)
                updateAgenda(glanceIds, value)
                Result.success()
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Exception) {
                Log.e("GlanceAgendaWorker", "State update failed", throwable)
                updateAgenda(glanceIds, AgendaInfo.Error(throwable.message ?: ""))
                // runAttemptCount starts at 0. A failure at count 99 still retries, and a failure
                // at count 100 gives up.
                if (runAttemptCount < 100) Result.retry() else Result.failure()
            }
        } }
    }

    private suspend fun updateAgenda(
        glanceIds: List<GlanceId>,
        update: AgendaInfo
    ) {
        // The lambda ignores the previous state, so each widget's state is replaced outright with
        // the same value.
        glanceIds.forEach { glanceId ->
            updateAppWidgetState(context, AgendaInfoStateDefinition, glanceId) { update }
        }
        AgendaWidget().updateAll(context)
    }

    companion object {
        private val UNIQUE_WORK_NAME = AgendaWorker::class.java.simpleName

        fun cancelWork(context: Context) {
            val workManager = WorkManager.getInstance(context)
            // Cancels only the periodic job, because the one-time job is queued under the
            // "Unique"-prefixed name.
            workManager.cancelUniqueWork(UNIQUE_WORK_NAME)
        }

        fun scheduleRefresh(context: Context, replace: Boolean = false) {
            val workManager = WorkManager.getInstance(context)
            // With KEEP, an existing schedule is left untouched. Passing replace = true restarts
            // the 30-minute period.
            workManager.enqueueUniquePeriodicWork(
                UNIQUE_WORK_NAME,
                if (replace) ExistingPeriodicWorkPolicy.REPLACE else ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<AgendaWorker>(Duration.ofMinutes(30)).build()
            )
        }

        fun enqueueOneTime(
            context: Context,
            forceRefresh: Boolean
        ) {
            val workManager = WorkManager.getInstance(context)
            // KEEP makes this call do nothing while an earlier one-time job is still queued or
            // running, even if forceRefresh differs.
            workManager.enqueueUniqueWork(
                "Unique$UNIQUE_WORK_NAME",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<AgendaWorker>()
                    .setInputData(
                        Data.Builder()
                            .putBoolean("force_refresh", forceRefresh)
                            .build()
                    )
                    .build()
            )
        }
    }
}
