package widgetstate

import app.timetable.TimetableEntry
import model.LessonWrapper

/** The widget snapshot of one placed lesson. */
fun TimetableEntry.toLessonWrapper() = LessonWrapper(lesson, date, time, endTime)
