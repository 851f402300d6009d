/*
 * Shows the subjects of one planner as RecyclerView rows and turns taps into callbacks that carry
 * the subject id. The host registers callbacks and colours through the setters, then calls
 * submitData. submitData replaces the list, records the highlighted id, redraws every row and
 * reports the new count. Colours are read only when a row is bound, so a colour set after
 * submitData shows only on rows bound afterwards.
 */
package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject

/** The Subjects list: a planner's subjects of one term, by name, each with its colour and actions. */
class SubjectListAdapter(private val context: Context) : RecyclerView.Adapter<SubjectListAdapter.Holder>() {
    /** Asks the host to open CommitActivity's editor of [entityType] for [entityId]. */
    data class Action(val entityType: Int, val entityId: String?)

    /**
     * Replaced as a whole by submitData; positions in onBindViewHolder index into this list.
     */
    private var subjects = emptyList<Subject>()
    /**
     * Compared by equality with each row's id to choose between highlightColor and itemColor.
     */
    private var selectedId: String? = null
    /**
     * Both colours stay 0 until their setters run, and Android draws 0 as fully transparent.
     */
    private var itemColor = 0
    private var highlightColor = 0
    /**
     * Every callback defaults to a no-op, so taps before registration are dropped.
     */
    private var onClick: (String) -> Unit = {}
    private var onAction: (Action) -> Unit = {}
    private var onNotes: (String) -> Unit = {}
    private var onDelete: (String) -> Unit = {}
    private var onItemCountChanged: (Int) -> Unit = {}

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val color: View = view.findViewById(R.id.color)
        val name: TextView = view.findViewById(R.id.name)
        val notes: View = view.findViewById(R.id.btn_notes)
        val edit: View = view.findViewById(R.id.btn_edit)
        val delete: View = view.findViewById(R.id.btn_delete)
    }

    fun setOnSubjectClickListener(listener: (String) -> Unit) { onClick = listener }

    fun setOnActionListener(listener: (Action) -> Unit) { onAction = listener }

    fun setOnNotesClickListener(listener: (String) -> Unit) { onNotes = listener }

    fun setOnDeleteClickListener(listener: (String) -> Unit) { onDelete = listener }

    fun setOnItemCountChangedListener(listener: (Int) -> Unit) { onItemCountChanged = listener }

    fun setItemBackgroundColor(color: Int) { itemColor = color }

    fun setHighlightColor(color: Int) { highlightColor = color }

    /** Lists nothing without [planner]; a null or negative [termId] lists the subjects of every term. */
    fun submitData(planner: Planner?, subjects: List<Subject>?, termId: Long?, selectedSubjectId: String?) {
        // With termId 5, a subject is kept only if one of its terms has id 5, and a subject with
        // null terms drops out. With termId -1 or null, all subjects stay. Names are lowercased
        // for sorting, so "biology" comes before "Chemistry".
        this.subjects = if (planner == null) emptyList() else subjects.orEmpty()
            .filter { termId == null || termId < 0 || it.terms.orEmpty().any { term -> term.id == termId } }
            .sortedBy { it.name.lowercase() }
        selectedId = selectedSubjectId
        notifyDataSetChanged()
        // The count is taken after filtering, so it is 0 when no planner is given or no subject
        // matches.
        onItemCountChanged(this.subjects.size)
    }

    override fun getItemCount() = subjects.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_subject, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val id = subjects[position].id
        holder.itemView.setBackgroundColor(if (id == selectedId) highlightColor else itemColor)
        holder.color.setBackgroundColor(subjects[position].color)
        holder.name.text = subjects[position].name
        // Listeners are set again on every bind, so a recycled holder reports the subject it now
        // shows.
        holder.itemView.setOnClickListener { onClick(id) }
        holder.notes.setOnClickListener { onNotes(id) }
        // Edit sends an Action of entity type 2 with this id, while notes and delete pass the bare
        // id.
        holder.edit.setOnClickListener { onAction(Action(2, id)) }
        holder.delete.setOnClickListener { onDelete(id) }
    }
}
