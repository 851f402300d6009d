/*
 * Keeps the stored state of the weekly agenda widgets current through WorkManager. Both the
 * 30-minute periodic request and one-time requests run doWork, which loads the week agenda from
 * AgendaWeekDao, writes it into the Glance state of every AgendaWeekWidget instance and redraws
 * them. When the force-refresh input flag is set, a Loading state is written first. On failure a
 * NeedsUpdate state carrying the error message, or an empty string, is written and the work is
 * retried. Periodic and one-time requests use separate unique names, so neither replaces the
 * other.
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import planner.AgendaWeekDao
import java.time.Duration
import java.util.concurrent.Executors

class AgendaWeekWorker(
    val appContext: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(appContext, workerParameters) {

    override suspend fun doWork(): Result {
        // Each run creates its own single-thread executor, and use closes the dispatcher, shutting
        // that executor down once the block returns or throws.
        val dispatcherExecutor = Executors.newSingleThreadExecutor()
        return dispatcherExecutor.asCoroutineDispatcher().use { withContext(it) {
            val glanceIds =
                GlanceAppWidgetManager(appContext).getGlanceIds(AgendaWeekWidget::class.java)

            try {
                val forceRefresh =
                    inputData.getBoolean(AGENDA_WEEK_WORKER_FORCE_REFRESH_PARAM, false)

                if (forceRefresh) {
                    refreshEvents(glanceIds, AgendaWeekInfo.Loading)
                }

                val eventInfo = AgendaWeekDao.getWeekAgenda(appContext)
                refreshEvents(glanceIds, eventInfo)

                Result.success()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a stopped worker ends rather than being logged
                // as an error and retried.
                throw e
            } catch (e: Exception) {
                // Error updating widget state
                Log.e("GlanceAgendaWeekWorker", "State update failed", e)
                refreshEvents(glanceIds, AgendaWeekInfo.NeedsUpdate(e.message ?: ""))
                // runAttemptCount starts at 0, so runs 0 through 99 retry and the 101st failing
                // run ends in failure.
                if (runAttemptCount < 100) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
        } }
    }

    private suspend fun refreshEvents(glanceIds: List<GlanceId>, state: AgendaWeekInfo) {
        glanceIds.forEach { glanceId ->
            updateAppWidgetState(appContext, AgendaWeekInfoStateDefinition, glanceId) {
                state
            }
        }

        // Every instance gets the same state object, and updateAll then redraws all
        // AgendaWeekWidget instances so they pick it up.
        AgendaWeekWidget().updateAll(appContext)
    }

    companion object {
        private val uniqueWorkName = AgendaWeekWorker::class.java.simpleName

        fun cancelWork(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(
                uniqueWorkName
            )
        }

        fun schedulePeriodicWork(context: Context, forceReschedule: Boolean = false) {
            val workManager = WorkManager.getInstance(context)

            val request = PeriodicWorkRequestBuilder<AgendaWeekWorker>(
                Duration.ofMinutes(30)
            ).build()

            // REPLACE installs a fresh 30-minute schedule, while KEEP leaves any existing periodic
            // work untouched.
            val policy = if (forceReschedule) {
                ExistingPeriodicWorkPolicy.REPLACE
            } else {
                ExistingPeriodicWorkPolicy.KEEP
            }

            workManager.enqueueUniquePeriodicWork(
                uniqueWorkName,
                policy,
                request
            )
        }

        fun enqueueOneTimeRefresh(context: Context, forceRefresh: Boolean = false) {
            val workManager = WorkManager.getInstance(context)

            val data = Data.Builder()
                .putBoolean(AGENDA_WEEK_WORKER_FORCE_REFRESH_PARAM, forceRefresh)
                .build()

            val request = OneTimeWorkRequestBuilder<AgendaWeekWorker>()
                .setInputData(data)
                .build()

            // KEEP drops this request while an earlier one-time request is still pending or
            // running, so its forceRefresh flag is lost in that case.
            workManager.enqueueUniqueWork(
                "Unique$uniqueWorkName",
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        const val AGENDA_WEEK_WORKER_FORCE_REFRESH_PARAM = "force_refresh"
    }
}
