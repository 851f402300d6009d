/*
 * Builds the class editor in code: a name field, subject and colour rows, and a list of
 * occurrences, stacked vertically. All editing state lives in the activity-scoped
 * LessonCommitViewModel. Observers copy its LiveData into the views and into the items and
 * timetable fields, which the adapter reads on every bind. Changes come back as fragment results
 * on the parent fragment manager: a picked subject, a colour, an edited occurrence, and the host's
 * save action. The save action ends in save(), which checks the input, builds a Lesson from the
 * model's values and finishes the activity on success.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.quarotro.OccurrenceItem
import app.quarotro.LessonCommitViewModel
import app.quarotro.LessonCommitViewModelFactory
import app.ui.binding.LessonOccurrenceCommitBinding
import app.ui.binding.LessonOccurrenceItemBinding
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import nortaria.SubjectPickerBottomSheetDialogFragment
import solmetia.LessonOccurrenceBottomSheetFragment
import uiutils.Dimensions
import uj.SubjectPickerViewModel
import uj.SubjectPickerViewModelFactory
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * Editor of a class (entity type 3): its name, subject, colour and occurrences. With "entity_id"
 * the stored class is loaded and saved in place, else a new one starts with one occurrence today.
 */
class LessonCommitFragment : BaseCommitFragment() {
    /**
     * Calls requireActivity on every read, so it only works while the fragment is attached; the
     * view-model factories read it lazily on first access.
     */
    private val app get() = requireActivity().application as MyApplication
    /**
     * Activity-scoped, so other fragments of the activity that ask for it through
     * activityViewModels get this same instance; LessonRepeatFragment builds its own, scoped to
     * its parent fragment instead.
     */
    private val viewModel: LessonCommitViewModel by activityViewModels { LessonCommitViewModelFactory(app) }
    /**
     * Used here only to keep the picker's selectedSubjectState in step with this editor's subject.
     */
    private val subjectSheetModel: SubjectPickerViewModel by activityViewModels { SubjectPickerViewModelFactory(app, app.subjectRepository) }
    /**
     * Snapshot of the last occurrence state; the adapter shows items.size + 1 rows, the last one
     * being the add row.
     */
    private var items = emptyList<OccurrenceItem>()
    /**
     * Timetable of the last occurrence state; while it is null, place() shows dates and slot()
     * shows times.
     */
    private var timetable: Timetable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation, because the activity-scoped model keeps its state across
        // configuration changes and loading again would replace unsaved edits.
        if (savedInstanceState == null) {
            // The ?: branch runs when there is no "entity_id" argument, and also whenever
            // loadLessonById itself yields null.
            arguments?.getString("entity_id")?.let(viewModel::loadLessonById) ?: viewModel.createNewOccurrence()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val name = EditText(context).apply { setHint(R.string.commit_name) }
        // The picker's choice comes back under "action_subject_selected", handled below.
        val subject = row(context) { SubjectPickerBottomSheetDialogFragment().show(parentFragmentManager, "subject") }
        // The listener for "color_key" below applies the chosen colour.
        val color = row(context) { showColorPicker(viewModel.getColor().value) }.apply { setText(R.string.commit_color) }
        val list = LessonOccurrenceCommitBinding.inflate(inflater, null, false)
        list.recycler.layoutManager = LinearLayoutManager(context)
        // The adapter reads items and timetable, which the occurrence observer below fills before
        // each refresh.
        list.recycler.adapter = adapter

        // Each emission overwrites whatever is typed; the typed name reaches the model only as an
        // argument of save().
        viewModel.getLessonName().observe(viewLifecycleOwner) { name.setText(it) }
        viewModel.getSelectedSubject().observe(viewLifecycleOwner) {
            // A null subject shows the placeholder label instead.
            subject.text = it?.name ?: getString(R.string.label_subject)
            subjectSheetModel.selectedSubjectState.value = it
        }
        // The chosen colour is shown as the row's own background.
        viewModel.getColor().observe(viewLifecycleOwner, color::setBackgroundColor)
        viewModel.getOccurrenceState().observe(viewLifecycleOwner) {
            // A null item list becomes empty, which leaves only the add row. The whole list is
            // rebound because there is no diffing.
            items = it.items.orEmpty()
            timetable = it.timetable
            adapter.notifyDataSetChanged()
        }
        // Kept observed so that saveLesson finds the class's teachers
        viewModel.getEffectiveTeachers().observe(viewLifecycleOwner) {}

        // Every listener below is tied to viewLifecycleOwner, so it is dropped with the view and
        // registered again by the next onCreateView.
        val fm = parentFragmentManager
        // Only the subject id is read; a bundle without it leaves the subject unchanged.
        fm.setFragmentResultListener("action_subject_selected", viewLifecycleOwner) { _, bundle ->
            bundle.getString("subject_id")?.let(viewModel::setSubjectId)
        }
        // getInt yields 0 if the bundle has no "color" entry.
        fm.setFragmentResultListener("color_key", viewLifecycleOwner) { _, bundle -> viewModel.setColor(bundle.getInt("color")) }
        // The returned occurrence replaces the one with the same id. The dismiss signal is sent
        // even when the cast fails.
        fm.setFragmentResultListener("add_occurrence_request_key", viewLifecycleOwner) { _, bundle ->
            (bundle.getSerializable("occurrence") as? LessonOccurrence)?.let { viewModel.replaceOccurrence(it.id, it) }
            fm.setFragmentResult("dialog_dismiss_key", Bundle())
        }
        // An action of 1 updates the stored class and any other value saves a new one. A blank or
        // whitespace-only name is passed as null so that save() can check it.
        fm.setFragmentResultListener("action_key", viewLifecycleOwner) { _, bundle ->
            save(name.text.toString().trim().ifEmpty { null }, bundle.getInt("action") == 1)
        }
        // The three rows keep their natural heights; the list gets height 0 with weight 1, so it
        // takes the remaining space.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(name, subject, color).forEach(::addView)
            addView(list.root, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
    }

    /**
     * A tappable text row at least 48dp tall, centred vertically.
     */
    private fun row(context: Context, onClick: () -> Unit) = TextView(context).apply {
        minHeight = Dimensions.dpToPx(48)
        gravity = Gravity.CENTER_VERTICAL
        setOnClickListener { onClick() }
    }

    /** Opens [occurrence] in the occurrence sheet, whose add button hands it back. */
    private fun openOccurrence(occurrence: LessonOccurrence) {
        // The sheet is shown on the same parent manager whose "add_occurrence_request_key"
        // listener takes the edited occurrence back.
        LessonOccurrenceBottomSheetFragment().also { it.show(parentFragmentManager, "occurrence") }.showOccurrence(occurrence)
    }

    /**
     * existing selects saveLesson over saveNewLesson.
     */
    private fun save(name: String?, existing: Boolean) {
        val subject = viewModel.getSelectedSubject().value
        // Either a name or a subject is enough. For example, a name of "  " with no subject
        // arrives as null and shows the error.
        if (name == null && subject == null) {
            Toast.makeText(context, R.string.error_fill_required_fields, Toast.LENGTH_SHORT).show()
            return
        }
        // The empty id and the null slots are passed as they stand. The colour falls back to 0
        // when none is set.
        val lesson = Lesson(
            "", null, null, name, viewModel.getColor().value ?: 0,
            viewModel.getLocation().value, viewModel.getDescription().value, subject, null
        )
        // Runs in the fragment's own scope, not the view's, so a save in flight is not cancelled
        // when only the view is destroyed.
        lifecycleScope.launch {
            // A true result closes the editor, and false shows the generic error.
            if (if (existing) viewModel.saveLesson(lesson) else viewModel.saveNewLesson(lesson)) {
                activity?.finish()
            } else {
                Toast.makeText(context, R.string.message_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Where the timetable places [occurrence]: its weekday in a WEEKLY timetable, else its date. */
    private fun place(occurrence: LessonOccurrence) = if (timetable?.type == Timetable.TimetableType.WEEKLY) {
        // DayOfWeek.entries starts at MONDAY, so dayIndex 0 is Monday; an index outside 0..6 gives
        // null text.
        DayOfWeek.entries.getOrNull(occurrence.dayIndex)?.getDisplayName(TextStyle.FULL, Locale.getDefault())
    } else {
        // Any timetable other than WEEKLY, or none at all, shows the occurrence's date.
        occurrence.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }

    /** The periods of [occurrence] in a PERIOD timetable, else its start and end time. */
    private fun slot(occurrence: LessonOccurrence?): String {
        // Times are minutes since midnight. For example, 510 becomes ofSecondOfDay(30600), which
        // is 8:30. A missing time is dropped, and with both missing the result is "".
        if (timetable?.mode != Timetable.OccurrenceMode.PERIOD) {
            return listOfNotNull(occurrence?.startTime, occurrence?.endTime)
                .joinToString(" – ") { LocalTime.ofSecondOfDay(it * 60).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)) }
        }
        // Without a position there is nothing to show.
        val position = occurrence?.position ?: return ""
        // For example, position 3 with count 2 gives last 4 and the range text; a null count or a
        // count of 1 gives last 3 and the single-period text.
        val last = position + (occurrence.count ?: 1) - 1
        return if (last > position) getString(R.string.lesson_periods, position, last) else getString(R.string.lesson_period, position)
    }

    /** One row per occurrence (tap opens it, a long press removes it unless it is the first), then an add row. */
    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // The extra position is the add row at the end.
        override fun getItemCount() = items.size + 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LessonOccurrenceItemBinding.inflate(LayoutInflater.from(parent.context), parent, false).root
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The binding is recreated on each bind from the holder's root view, so the holder
            // keeps no references of its own.
            val binding = LessonOccurrenceItemBinding.bind(holder.itemView)
            // At position items.size there is no item, which marks the add row.
            val item = items.getOrNull(position)
            val occurrence = item?.occurrence
            binding.date.text = if (occurrence != null) place(occurrence) else getString(R.string.lesson_add_occurrence)
            binding.time.text = slot(occurrence)
            // The divider is hidden on the add row.
            binding.divider.isVisible = item != null
            binding.root.setOnClickListener {
                // The sheet edits a copy; a new occurrence copies the first one's place and time
                val first = items.firstOrNull()?.occurrence ?: return@setOnClickListener
                openOccurrence(occurrence?.let(::LessonOccurrence) ?: first.copy(id = UUID.randomUUID().toString(), pattern = null))
            }
            // The press is consumed only when the item is removable and removeOccurrence returns
            // true; on the add row, item is null and the press passes on.
            binding.root.setOnLongClickListener { item?.removable == true && viewModel.removeOccurrence(item.occurrence) }
        }
    }
}
