package app.planner

import zalbevik.android.gradehelper.realm.AgendaEvent
import java.util.Comparator

/** Sorts [AgendaEvent]s by date (ascending). Used for upcoming entries. */
class DateComparatorAlt : Comparator<AgendaEvent> {
    /**
     * Orders exactly like DateComparator; equal dates compare as 0.
     */
    override fun compare(p0: AgendaEvent, p1: AgendaEvent): Int =
        compareValues(p0.date, p1.date)
}
