package app.quarotro

import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Hour
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.RecurringPattern
import zalbevik.android.gradehelper.realm.Timetable

// States the lesson editor (LessonCommitViewModel) hands to its screen

data class TimetableOccurrences(val timetable: Timetable?, val occurrences: List<LessonOccurrence>?)

data class RecurrenceState(
    val timetable: Timetable,
    val active: Boolean,
    val pattern: RecurringPattern?
)

/** A start or end of the first occurrence: its time (HOUR mode) or slot (PERIOD mode). */
data class TimeSlotState(val schedule: List<Hour>?, val time: Long?, val slot: Int?)

data class TimetableOccurrence(val timetable: Timetable?, val occurrence: LessonOccurrence?)

data class OccurrenceItem(val occurrence: LessonOccurrence, val removable: Boolean)

data class OccurrenceListState(
    val items: List<OccurrenceItem>?,
    val timetable: Timetable?,
    val holidays: List<Holiday>?
)
