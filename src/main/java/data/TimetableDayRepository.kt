package data

import android.content.Context
import app.planner.PlannerDao
import widgetstate.toLessonWrapper
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.widgets.day.TimetableDayData
import zalbevik.android.gradehelper.widgets.day.TimetableDayInfo

/** Loads the day widget's data: each day's lessons from a month before today to a month after. */
object TimetableDayRepository {
    suspend fun fetchState(context: Context): TimetableDayInfo {
        val days = PlannerDao.getWeekTimetables(context.applicationContext as MyApplication, 31)
        return TimetableDayInfo.Content(TimetableDayData(days.mapValues { (_, entries) -> entries.map { it.toLessonWrapper() } }))
    }
}
