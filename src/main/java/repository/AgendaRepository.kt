package repository

import android.content.Context
import app.planner.PlannerDao
import scheduling.ScheduleUtils
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.agenda.AgendaData
import zalbevik.android.gradehelper.widgets.agenda.AgendaInfo

/** Loads the agenda widget's data: the coming week's events of the selected planner. */
object AgendaRepository {
    suspend fun fetchUpdate(context: Context): AgendaInfo {
        val app = context.applicationContext as MyApplication
        val weekStart = ScheduleUtils.getWeekSettings(app).firstDayOfWeek
        return AgendaInfo.Data(AgendaData(PlannerDao.getUpcomingEntries(app), weekStart))
    }
}
