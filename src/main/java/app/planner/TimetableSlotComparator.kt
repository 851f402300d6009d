/*
 * Orders timetable entries by period number when the timetable is in PERIOD mode, and by their
 * time field otherwise.
 */
package app.planner

import app.timetable.TimetableEntry
import zalbevik.android.gradehelper.realm.Timetable
import java.util.Comparator

/**
 * Sorts [TimetableEntry]s by period or by time, according to the timetable's
 * [Timetable.OccurrenceMode].
 */
class TimetableSlotComparator(private val timetable: Timetable) : Comparator<TimetableEntry> {
    override fun compare(p0: TimetableEntry, p1: TimetableEntry): Int {
        // Both keys use the same mode branch; period is widened to Long so that it can be compared
        // with time.
        val key0 = when (timetable.mode) {
            Timetable.OccurrenceMode.PERIOD -> p0.period?.toLong()
            else -> p0.time
        }
        val key1 = when (timetable.mode) {
            Timetable.OccurrenceMode.PERIOD -> p1.period?.toLong()
            else -> p1.time
        }
        // An entry with no key sorts before any entry that has one.
        return compareValues(key0, key1)
    }
}
