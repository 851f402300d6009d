/*
 * Builds the upcoming-class widget state from this week's timetable entries, at the device's local
 * date and time.
 */
package widgetstate

import android.content.Context
import app.planner.PlannerDao
import app.planner.filterByDate
import app.planner.filterByInstant
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassData
import zalbevik.android.gradehelper.widgets.upcoming.UpcomingClassState

/** Loads the upcoming-class and combo widgets' data: the classes not yet started and today's count. */
object UpcomingClassStateLoader {
    /**
     * The context's application must be a MyApplication.
     */
    suspend fun load(context: Context): UpcomingClassState {
        val entries = PlannerDao.getWeekTimetableEntries(context.applicationContext as MyApplication)
        // A single reading of now serves all three filters, so the list and both counts agree with
        // one another.
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val today = entries.filterByDate(now.date)
        // The lesson list comes from the whole week, while both counts cover today only.
        return UpcomingClassState.Loaded(
            TimetableUpcomingClassData(
                lessons = entries.filterByInstant(now).map { it.toLessonWrapper() },
                lessonsAtDateCount = today.size,
                lessonsAtDateFromInstantCount = today.filterByInstant(now).size
            )
        )
    }
}
