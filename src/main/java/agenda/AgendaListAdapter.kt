/*
 * Flattens agenda events into RecyclerView rows: a date header, then that date's events, repeated
 * for each date, and one footer row that holds the filter. Rows are stored as Any.
 * getItemViewType, onBindViewHolder and the position helpers tell the rows apart by runtime type.
 * update must run before anything shows, because it stores the colour maps and selection, rebuilds
 * the rows and reports the event count. Colours and listeners come from setters and are read at
 * bind time.
 */
package agenda

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import utils.capitalizeFirst
import viewmodel.AgendaViewModel
import viewmodel.completedAt
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.TaskEvent

/**
 * Events under a header per date, then a row that shows or hides the completed ones. A done
 * event's check restores it; any other check asks for the event's actions.
 */
class AgendaListAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // A LocalDate is a header, an AgendaEvent an event row, the Filter the last row.
    private var rows: List<Any> = emptyList()
    /**
     * Colour lookup for exam events, keyed by the event's typeId.
     */
    private var eventTypes: Map<String?, Int?> = emptyMap()
    /**
     * Colour lookup for lesson and task events, keyed by the id of their subject.
     */
    private var courses: Map<String?, Int?> = emptyMap()
    /**
     * A row whose event id equals this value is drawn in primaryContainerColor.
     */
    private var selectedId: String? = null
    private var onEventClick: (AgendaEvent) -> Unit = {}
    private var onEventCheck: (AgendaEvent) -> Unit = {}
    private var onFooterClick: () -> Unit = {}
    private var onRestore: (AgendaEvent) -> Unit = {}
    private var onEmptyStateChanged: (Int) -> Unit = {}
    private var surfaceLowColor = 0
    private var surfaceMidColor = 0
    private var surfaceHighColor = 0
    private var primaryContainerColor = 0
    /**
     * Full weekday and month names in the default locale at construction, day of month without
     * padding.
     */
    private val headerFormat = DateTimeFormatter.ofPattern("EEEE, d MMMM")

    fun setOnEventClickListener(listener: (AgendaEvent) -> Unit) { onEventClick = listener }
    fun setOnEventCheckListener(listener: (AgendaEvent) -> Unit) { onEventCheck = listener }
    fun setOnFooterClickListener(listener: () -> Unit) { onFooterClick = listener }
    fun setOnRestoreListener(listener: (AgendaEvent) -> Unit) { onRestore = listener }
    fun setOnEmptyStateChanged(listener: (Int) -> Unit) { onEmptyStateChanged = listener }
    fun setSurfaceLowColor(color: Int) { surfaceLowColor = color }
    fun setSurfaceMidColor(color: Int) { surfaceMidColor = color }
    fun setSurfaceHighColor(color: Int) { surfaceHighColor = color }
    fun setPrimaryContainerColor(color: Int) { primaryContainerColor = color }

    fun update(
        filter: AgendaViewModel.Filter,
        eventTypes: Map<String?, Int?>,
        courses: Map<String?, Int?>,
        list: List<AgendaEvent?>,
        selectedId: String?
    ) {
        this.eventTypes = eventTypes
        this.courses = courses
        this.selectedId = selectedId
        // Null entries are dropped before grouping, and they are not counted.
        val events = list.filterNotNull()
        // groupBy keeps each date in the order it first appears, and keeps events in input order
        // within a date. Events dated A, B, A become A, e1, e3, B, e2, Filter. So events must
        // arrive sorted for the headers to run in date order. The filter row is added even when
        // there are no events.
        rows = events.groupBy { it.date }.flatMap { (date, items) -> listOf(date) + items } + filter
        notifyDataSetChanged()
        // Reports events, not rows, so an empty agenda reports 0 although the footer row remains.
        onEmptyStateChanged(events.size)
    }

    /**
     * Header and event rows give their date; the footer and out-of-range positions give null.
     */
    fun getDateAt(position: Int): LocalDate? = when (val row = rows.getOrNull(position)) {
        is LocalDate -> row
        is AgendaEvent -> row.date
        else -> null
    }

    /** The position of the header of the row at [position]. */
    fun getSectionIndex(position: Int): Int =
        (minOf(position, rows.lastIndex) downTo 0).firstOrNull { rows[it] is LocalDate } ?: 0

    override fun getItemCount() = rows.size

    override fun getItemViewType(position: Int) = when (rows[position]) {
        is LocalDate -> TYPE_HEADER
        is AgendaEvent -> TYPE_EVENT
        else -> TYPE_FOOTER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Headers and the footer share the header layout, and bind casts its root to TextView, so
        // that root must be a TextView.
        val layout = if (viewType == TYPE_EVENT) R.layout.item_agenda_event else R.layout.item_agenda_header
        // A bare holder is enough because bind looks up the event's child views by id each time.
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val row = rows[position]) {
            is LocalDate -> (view as TextView).apply {
                text = headerFormat.format(row).capitalizeFirst()
                setBackgroundColor(surfaceLowColor)
            }

            is AgendaEvent -> {
                val done = row.completedAt != null
                // Only lessons and tasks carry a subject; every other event gets null here.
                val subject = (row as? LessonEvent)?.subject ?: (row as? TaskEvent)?.subject
                // An exam takes its type's colour, or its own colour when the type is missing or
                // maps to null. Any other event takes its subject's colour from courses.
                val color = if (row is ExamEvent) eventTypes[row.typeId] ?: row.color else courses[subject?.id]
                view.setBackgroundColor(if (row.id == selectedId) primaryContainerColor else surfaceMidColor)
                view.setOnClickListener { onEventClick(row) }
                view.findViewById<TextView>(R.id.title).text = row.title
                view.findViewById<TextView>(R.id.subtitle).text =
                    listOfNotNull(subject?.name, row.location).joinToString(" · ")
                view.findViewById<ImageView>(R.id.check).apply {
                    setImageResource(if (done) R.drawable.ic_circle_check_fill else R.drawable.ic_circle_nocheck)
                    // Gray is used when no colour was found.
                    setColorFilter(color ?: Color.GRAY)
                    // The done flag is captured at bind, so a tap on a completed event restores it
                    // and any other tap requests its actions.
                    setOnClickListener { if (done) onRestore(row) else onEventCheck(row) }
                }
            }

            is AgendaViewModel.Filter -> (view as TextView).apply {
                // The label names the action that a tap performs, so it reads "hide" while
                // completed events are shown.
                setText(if (row.showCompleted) R.string.agenda_hide_completed else R.string.agenda_show_completed)
                setBackgroundColor(surfaceHighColor)
                setOnClickListener { onFooterClick() }
            }
        }
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_EVENT = 1
        const val TYPE_FOOTER = 2
    }
}
