/*
 * Creates or edits one agenda event inside a parent dialog sheet, building a LessonEvent,
 * TaskEvent or ExamEvent from the integer entity type. All exchange with the sheet runs through
 * fragment results on the activity's manager: this fragment listens for save, dismiss, delete,
 * archive and share keys, and posts dismiss confirmations and archived state. onViewCreated loads
 * the event asynchronously, then snapshots the fields for the dismiss check. Saving and deleting
 * go through the app's repositories and then close the parent DialogFragment.
 */
package calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.datepicker.MaterialDatePicker
import dialogs.DialogFactory
import dialogs.SubjectPicker
import extensions.DateUtils
import extensions.createDialogBehavior
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import kotlinx.coroutines.launch
import share.ShareUtils
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * Editor of a homework (entity type 4), test (5) or event (6) inside EventCommitBottomSheetDialogFragment: title, date,
 * subject (4 and 5) and location. Talks to the sheet through results on the activity's manager.
 */
class CalendarFragment : Fragment() {
    /**
     * Resolved through requireActivity or requireArguments on each use, so these getters throw
     * while the fragment is detached.
     */
    private val app get() = requireActivity().application as MyApplication
    private val type get() = requireArguments().getInt("arg_entity_type")
    private var event: AgendaEvent? = null
    private var date: LocalDate = LocalDate.now()
    private var subject: Subject? = null
    /**
     * Snapshot of state() after loading; it starts empty, so until the load finishes every dismiss
     * request asks for confirmation.
     */
    private var initial: List<Any?> = emptyList()
    private lateinit var title: EditText
    private lateinit var location: EditText
    private lateinit var dateText: TextView
    private lateinit var subjectText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_calendar, container, false)
        title = view.findViewById(R.id.title_field)
        location = view.findViewById(R.id.location_field)
        dateText = view.findViewById(R.id.date_text)
        subjectText = view.findViewById(R.id.subject_text)
        view.findViewById<View>(R.id.date_row).setOnClickListener { showDatePicker() }
        view.findViewById<View>(R.id.subject_row).apply {
            // Type 6 has no subject: its row is hidden and save builds an ExamEvent, which takes
            // none.
            visibility = if (type == 6) View.GONE else View.VISIBLE
            setOnClickListener { showSubjectPicker() }
        }
        val fm = requireActivity().supportFragmentManager
        // Each listener uses the view lifecycle as owner, so it stops when this view is destroyed,
        // and a later listener on the same key replaces it.
        fm.setFragmentResultListener("action_key", viewLifecycleOwner) { _, _ -> save() }
        // For example, a title edited and then restored compares equal to initial, so the sheet
        // closes without a dialog.
        fm.setFragmentResultListener("action_flow_start_dismiss_user_confirmation", viewLifecycleOwner) { _, _ ->
            if (state() == initial) confirmDismiss()
            else confirm(R.string.commit_discard_title, R.string.commit_discard_message, R.string.commit_discard) { confirmDismiss() }
        }
        fm.setFragmentResultListener("EventCommitBottomSheetDialogFragment_delete", viewLifecycleOwner) { _, _ ->
            val message = when (type) {
                4 -> R.string.homework_delete_dialog_content
                5 -> R.string.test_delete_dialog_content
                else -> R.string.event_delete_dialog_content
            }
            confirm(R.string.homework_delete_dialog_title, message, R.string.label_delete) {
                // An event never saved has nothing to delete, but the sheet still closes after
                // confirmation.
                event?.let { app.eventRepository.delete(it.id) }
                (parentFragment as? DialogFragment)?.dismiss()
            }
        }
        // The sheet sends this key without "_".
        fm.setFragmentResultListener("EventCommitBottomSheetDialogFragmentarchive", viewLifecycleOwner) { _, _ ->
            val e = event ?: return@setFragmentResultListener
            // The flag is flipped in memory and reported to the sheet at once, without waiting for
            // the background write.
            e.archived = !e.archived
            lifecycleScope.launch { app.eventRepository.updateEntry(e) }
            showArchived(e)
        }
        fm.setFragmentResultListener("EventCommitBottomSheetDialogFragment_share", viewLifecycleOwner) { _, _ ->
            ShareUtils.share(listOf(event), requireContext())
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without an entity_id in the nested extras, or without a planner key, no event is loaded
        // and saving creates a new one.
        val id = requireArguments().getBundle("arg_entity_extras")?.getString("entity_id")
        lifecycleScope.launch {
            val e = id?.let { app.plannerRepository.key?.let { key -> app.eventRepository.getEntry(key, it) } }
            if (e != null) {
                event = e
                title.setText(e.title)
                location.setText(e.location)
                date = e.date
                // Only LessonEvent and TaskEvent carry a subject; an ExamEvent leaves it null.
                subject = (e as? LessonEvent)?.subject ?: (e as? TaskEvent)?.subject
                showArchived(e)
            }
            showDate()
            subjectText.text = subject?.name
            // Taken after the loaded values fill the fields, so they do not count as unsaved
            // changes.
            initial = state()
        }
    }

    /**
     * Compared by list equality, so each position matters; subject is compared by id, not by
     * object.
     */
    private fun state() = listOf(title.text.toString(), date, subject?.id, location.text.toString())

    private fun confirmDismiss() =
        requireActivity().supportFragmentManager.setFragmentResult("action_flow_positive_dismiss_user_confirmation", Bundle())

    private fun confirm(titleRes: Int, messageRes: Int, positiveRes: Int, onConfirm: () -> Unit) = DialogFactory.create(
        requireContext(), R.drawable.ic_delete_outline, titleRes, messageRes, positiveRes, { onConfirm() }, R.string.label_cancel, true
    ).show()

    private fun showArchived(e: AgendaEvent) = requireActivity().supportFragmentManager.setFragmentResult(
        "EventCommitBottomSheetDialogFragment_update_archived_state", bundleOf("is_archived" to e.archived)
    )

    private fun showDate() {
        val locale = MyApplication.getLocale(requireContext())
        dateText.text = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale).format(date)
    }

    private fun showDatePicker() {
        val picker = MaterialDatePicker.Builder.datePicker().setSelection(DateUtils.toEpochMillis(date)).build()
        // MaterialDatePicker reports the chosen day as UTC midnight, so reading it through a UTC
        // calendar keeps that date in any time zone.
        picker.addOnPositiveButtonClickListener { millis ->
            date = DateUtils.toLocalDate(DateUtils.utcCalendar().apply { timeInMillis = millis })
            showDate()
        }
        picker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun showSubjectPicker() = lifecycleScope.launch {
        val key = app.plannerRepository.key
        val subjects = app.subjectRepository.readAll().filter { it.plannerId == key && !it.archived }
        // The picker hands back an id, which is looked up again to get the Subject.
        SubjectPicker.create(requireContext(), subjects, subject?.id, createDialogBehavior(activity)) { id ->
            subject = app.subjectRepository.find(id)
            subjectText.text = subject?.name
        }.show()
    }

    /** Stores a new event, or writes the loaded one over its row, then closes the sheet. */
    private fun save() {
        val text = title.text.toString().trim()
        // A title of only spaces trims to empty, so nothing is stored and the sheet stays open.
        if (text.isEmpty()) {
            Toast.makeText(activity, R.string.error_fill_required_fields, Toast.LENGTH_SHORT).show()
            return
        }
        val e = event
        // A new event gets a random UUID and the current planner key; a loaded one keeps its own
        // id and planner.
        val id = e?.id ?: UUID.randomUUID().toString()
        val plannerId = e?.plannerId ?: app.plannerRepository.key
        val place = location.text.toString().ifBlank { null }
        val archived = e?.archived == true
        val saved = when (type) {
            4 -> LessonEvent(id, plannerId, text, date, place, e?.reminders, e?.attachments, false, archived, subject, (e as? LessonEvent)?.timestamp)
            5 -> TaskEvent(id, plannerId, text, date, place, e?.reminders, e?.attachments, false, archived, subject)
            else -> (e as? ExamEvent).let {
                // A new or non-exam event has no colour yet, so amber is used; type id and
                // timestamp carry over only from an ExamEvent.
                val color = it?.color ?: ContextCompat.getColor(requireContext(), R.color.amber)
                ExamEvent(id, plannerId, text, date, place, e?.reminders, e?.attachments, false, archived, color, it?.typeId, it?.timestamp)
            }
        }
        lifecycleScope.launch {
            // The sheet closes only after the insert or update returns, inside the coroutine.
            if (e == null) app.eventRepository.insert(saved) else app.eventRepository.updateEntry(saved)
            (parentFragment as? DialogFragment)?.dismiss()
        }
    }
}
