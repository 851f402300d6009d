/*
 * Shows one row per Mark, in the order setItems receives them. Each row holds the subject name,
 * the value formatted by the app's grading system and the date in the localized medium style.
 * setItems replaces the list, redraws all rows and reports the count. Taps are split between two
 * listeners, and both receive the mark's name.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import listeners.OnSubjectClickListener
import model.Mark
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.GradesFragment.SortOption
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The Grades list: one row per subject, its name above the mark it shows, in the order given.
 * Tapping the name reports a subject click, tapping the row a header click.
 */
class SubjectListAdapter(private val context: Context) : RecyclerView.Adapter<SubjectListAdapter.Holder>() {
    private var marks = emptyList<Mark>()
    /**
     * Both listeners default to empty implementations, so taps before registration do nothing.
     */
    private var onHeaderClick = OnSubjectClickListener {}
    private var onSubjectClick = OnSubjectClickListener {}
    private var onItemCountChanged: (Int) -> Unit = {}

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val subject: TextView = view.findViewById(R.id.subject)
        val value: TextView = view.findViewById(R.id.value)
        val date: TextView = view.findViewById(R.id.date)
    }

    fun setOnSubjectHeaderClickListener(listener: OnSubjectClickListener) { onHeaderClick = listener }

    fun setOnSubjectClickListener(listener: OnSubjectClickListener) { onSubjectClick = listener }

    fun setOnItemCountChangedListener(listener: (Int) -> Unit) { onItemCountChanged = listener }

    /** [items] come sorted by [sortOption] already (SubjectListViewModel), one mark per subject. */
    @Suppress("UNUSED_PARAMETER")
    fun setItems(items: List<Mark>?, sortOption: SortOption) {
        // A null list is shown as empty, and the count reported below is then 0.
        marks = items.orEmpty()
        notifyDataSetChanged()
        onItemCountChanged(marks.size)
    }

    override fun getItemCount() = marks.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_mark, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val mark = marks[position]
        holder.subject.text = mark.name
        // The name view has its own listener, so a tap on the name reports a subject click instead
        // of reaching the row's listener.
        holder.subject.setOnClickListener { onSubjectClick.onSubjectClick(mark.name) }
        // The value is converted to Float for formatting. When no grading system is returned, the
        // text becomes null and the TextView shows nothing.
        holder.value.text = MyApplication.getGradingSystem(context)?.formatGrade(mark.value.toFloat())
        holder.date.text = mark.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
        holder.itemView.setOnClickListener { onHeaderClick.onSubjectClick(mark.name) }
    }
}
