/*
 * Loads a year of planner entries for the agenda week widget. The range starts at the beginning of
 * the current week, by the user's first-day setting.
 */
package planner

import android.content.Context
import app.planner.PlannerDao
import datekeys.toDayKey
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import scheduling.ScheduleUtils
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.agenda.AgendaData
import zalbevik.android.gradehelper.widgets.agenda.AgendaWeekInfo

/** Loads the agenda week widget's data: the events of the 52 weeks from the current one. */
object AgendaWeekDao {
    suspend fun getWeekAgenda(context: Context): AgendaWeekInfo {
        val app = context.applicationContext as MyApplication
        val weekStart = ScheduleUtils.getWeekSettings(app).firstDayOfWeek
        // With weeks starting Monday, a Thursday goes back three days, and a Monday stays as it
        // is.
        val start = LocalDate.now().with(TemporalAdjusters.previousOrSame(weekStart))
        // The range ends 52 weeks after that first day, as day keys.
        val events = PlannerDao.getGroupedEntries(app, toDayKey(start), toDayKey(start.plusWeeks(52)))
        return AgendaWeekInfo.Loaded(AgendaData(events, weekStart))
    }
}
