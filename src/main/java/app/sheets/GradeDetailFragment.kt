/*
 * Shows one grade in a bottom sheet and lets the user edit or delete it. The sheet reads
 * everything from a GradeViewModel shared with the host activity. observeViewModel connects each
 * LiveData to a bind method that writes into the view binding, hiding optional rows when their
 * value is missing. The edit button hands the entity id to openPlannerEntity, while the delete
 * button asks for confirmation, calls the view model's deleteGrade and dismisses on success. The
 * binding exists only between onCreateView and onDestroyView, so every bind call must happen while
 * the view is alive.
 */
package app.sheets

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import bj.ScoreBackground
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import model.Mark
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import entity.openPlannerEntity
import dialogs.DialogFactory
import utils.hideKeyboard
import app.ui.binding.GradeDetailBinding
import app.quarotro.GradeViewModel
import app.quarotro.GradeViewModelFactory

class GradeDetailFragment : BaseBottomSheetFragment() {

    private var _binding: GradeDetailBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView; the observers are tied to
     * viewLifecycleOwner so they do not fire outside that window.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so this sheet sees the same grade state as the activity; the factory
     * is used only when no instance exists yet in the activity's store.
     */
    private val viewModel: GradeViewModel by activityViewModels {
        val application = requireActivity().application
        val app = activity?.application as MyApplication
        GradeViewModelFactory(application, app.gradeRepository)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        _binding = GradeDetailBinding.inflate(inflater, container, false)
        // Initialize UI
        binding.btnEdit.setOnClickListener { onEntityClicked(it) }
        binding.btnDelete.setOnClickListener { onDeleteClicked(it) }

        // Observe viewmodel
        observeViewModel()

        return binding.root
    }

    private fun observeViewModel() {
        // LiveData replays its latest value to a new observer, so a re-created view is filled
        // again at once without a reload.
        viewModel.gradeValue.observe(viewLifecycleOwner) { value -> bindGradeValue(value) }
        viewModel.subject.observe(viewLifecycleOwner) { subject -> bindSubjectName(subject) }
        viewModel.gradeType.observe(viewLifecycleOwner) { type -> bindGradeLabel(type) }
        viewModel.date.observe(viewLifecycleOwner) { date -> bindDate(date) }
        viewModel.term.observe(viewLifecycleOwner) { term -> bindTerm(term) }
        viewModel.average.observe(viewLifecycleOwner) { average -> bindAverage(average) }
        viewModel.note.observe(viewLifecycleOwner) { note -> bindNote(note) }
    }

    private fun bindDate(date: LocalDate) {
        binding.tvDate.text =
                DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).format(date)
    }

    private fun bindTerm(term: Term?) {
        // A null term and a term whose display name is null both hide the term row.
        val t =
                term?.getDisplayName(
                        requireContext(),
                        MyApplication.getLocale(requireContext())
                )
        if (t != null) {
            binding.tvTerm.text = t
            binding.layoutTerm.visibility = View.VISIBLE
        } else {
            binding.tvTerm.text = ""
            binding.layoutTerm.visibility = View.GONE
        }
    }

    private fun bindAverage(average: Double) {
        // toInt truncates toward zero rather than rounding, so 87.9 shows as "87 %".
        binding.tvPercentage.text = "${average.toInt()} %"
    }

    private fun bindNote(note: String?) {
        // Null, empty and whitespace-only notes all hide the note row; the elvis below only
        // satisfies the nullable type.
        if (note.isNullOrBlank().not()) {
            binding.tvNote.text = note ?: ""
            binding.layoutNote.visibility = View.VISIBLE
        } else {
            binding.tvNote.text = ""
            binding.layoutNote.visibility = View.GONE
        }
    }

    private fun bindGradeValue(value: Double) {
        // With no grading system the grade text is empty and the badge falls back to dark gray
        // instead of failing.
        val scale = MyApplication.getGradingSystem(requireContext())
        binding.tvGrade.text = scale?.formatGrade(value.toFloat()) ?: ""
        val fallbackColor = Color.DKGRAY
        val scoreColor = scale?.color(context, value.toFloat()) ?: fallbackColor
        binding.tvGrade.background = ScoreBackground(scoreColor)
    }

    private fun bindSubjectName(subject: Subject?) {
        binding.tvSubject.text = subject?.name ?: ""
    }

    private fun bindGradeLabel(type: Mark.Category?) {
        type?.let {
            binding.tvType.text = getString(it.titleRes)
            binding.layoutType.visibility = View.VISIBLE
        }
                ?: run {
                    binding.tvType.text = ""
                    binding.layoutType.visibility = View.GONE
                }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the sheet from being resized or pushed up when the soft keyboard opens.
        requireDialog().window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    fun saveGrade(grade: Mark) {
        // The save waits until the fragment is at least started and is dropped if its lifecycle is
        // destroyed first.
        lifecycleScope.launchWhenStarted { viewModel.save(grade) }
    }

    private fun onEntityClicked(view: View) {
        val entityId = viewModel.entityId

        // Without an id there is nothing to open, so only an error toast is shown and no
        // navigation happens.
        if (entityId == null) {
            Toast.makeText(
                        requireContext(),
                        R.string.message_error,
                        Toast.LENGTH_SHORT
                )
                .show()
            return
        }

        hideKeyboard()

        val args =
                bundleOf(
                        "entity_type" to 0,
                        "entity_id" to entityId
                )
        openPlannerEntity(this, args)
    }

    private fun onDeleteClicked(view: View) {
        hideKeyboard()
        // Deletion happens only through the positive button; cancel, back or tapping outside
        // leaves the grade untouched.
        DialogFactory.create(
                        context = requireContext(),
                        drawableRes = R.drawable.ic_delete_outline,
                        titleRes = R.string.marks_fragment_dialog_delete_mark,
                        messageRes = R.string.marks_fragment_dialog_delete_mark_content,
                        positiveButtonTextRes = R.string.label_delete,
                        onPositiveButtonClick = { dialog -> onDeleteConfirmed(dialog) },
                        negativeButtonTextRes = R.string.label_cancel,
                        cancelable = true
                )
                .show()
    }

    /**
     * Deletes the grade and dismisses the sheet on success.
     */
    private fun onDeleteConfirmed(dialog: Dialog) {
        // Runs in the fragment's lifecycle scope, so the coroutine is cancelled if the sheet is
        // destroyed while deleteGrade is still pending.
        lifecycleScope.launch {
            val success = viewModel.deleteGrade()
            if (success) {
                dismiss()
            } else {
                // Show error toast if something went wrong
                Toast.makeText(
                            requireContext(),
                            R.string.message_error,
                            Toast.LENGTH_SHORT
                    )
                    .show()
            }
        }
    }
}
