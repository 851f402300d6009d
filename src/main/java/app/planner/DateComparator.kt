/*
 * Orders agenda events by date, earliest first, using compareValues, which places nulls before any
 * value.
 */
package app.planner

import zalbevik.android.gradehelper.realm.AgendaEvent
import java.util.Comparator

/** Sorts [AgendaEvent]s by date (ascending). */
class DateComparator : Comparator<AgendaEvent> {
    override fun compare(p0: AgendaEvent, p1: AgendaEvent): Int =
        compareValues(p0.date, p1.date)
}
