/*
 * A form for entering or editing one mark. The grade, weight and note are text fields, while
 * subject, term, category and date are picked in dialogs and held in AddMarkViewModel. onCreate
 * passes the arguments to the view model: an existing entity id, or preset term and subject ids.
 * LiveData observers copy each picked value into its text view and hide the matching error marker.
 * Saving starts when a fragment result arrives under ACTION_KEY; saveMark then validates the
 * input, builds a Mark, adds or updates it, and closes the hosting dialog and optionally the
 * activity.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import binding.FragmentAddMarkBinding
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.checkbox.checkBoxPrompt
import com.afollestad.materialdialogs.checkbox.isCheckPromptChecked
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.datepicker.MaterialDatePicker
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystem
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystemChooserActivity
import dialogs.PreferenceStore
import dialogs.SubjectPicker
import extensions.DateUtils
import extensions.createDialogBehavior
import extensions.setPaddingBottom
import extensions.setPaddingLeft
import extensions.setPaddingRight
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import model.Mark
import utils.capitalizeFirst
import utils.hideKeyboard
import viewmodel.AddMarkViewModel
import viewmodel.AddMarkViewModelFactory

/**
 * All view access goes through binding, which exists only between onCreateView and onDestroyView.
 */
class AddMarkFragment : BaseCommitFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; currentBinding throws if it is read
     * outside that window, for example from a coroutine that resumes after the view is gone.
     */
    private var binding: FragmentAddMarkBinding? = null
    private val currentBinding get() = binding!!

    /**
     * The factory casts the application to MyApplication and takes four repositories from it, so
     * the activity must be attached when viewModel is first read.
     */
    private val viewModel: AddMarkViewModel by viewModels {
        AddMarkViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).gradeRepository,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).termRepository,
            (activity?.application as MyApplication).timetableRepository
        )
    }

    /**
     * Read once in onCreate and used only to format the default grade; saveMark and
     * updateInputType fetch the grading system again on each call.
     */
    private var gradingSystem: GradingSystem? = null
    private lateinit var locale: Locale
    /**
     * Cached copy of viewModel.subjects filled by its observer; while it is still null the subject
     * picker gets an empty list.
     */
    private var subjects: MutableList<Subject>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        locale = MyApplication.getLocale(requireContext())
        gradingSystem = MyApplication.getGradingSystem(requireContext())

        // When entity_id is present the mark is edited and any term_id or subject_id is ignored.
        // Otherwise Bundle.getLong returns 0 for a missing term_id, so setTermId(0) is called in
        // that case.
        if (arguments != null && arguments!!.containsKey("entity_id")) {
            arguments?.getString("entity_id")?.let {
                viewModel.setEntityId(it)
            }
        } else {
            arguments?.let {
                viewModel.setTermId(it.getLong("term_id"))
            }
            arguments?.getString("subject_id")?.let {
                viewModel.setSubjectId(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.binding = FragmentAddMarkBinding.inflate(
            inflater,
            container,
            false
        )

        val root = currentBinding.root

        binding!!.btnSave.setOnClickListener { showSubjectPicker() }
        binding!!.btnDate.setOnClickListener { showDatePicker() }
        binding!!.btnTerm.setOnClickListener { showTermPicker() }
        binding!!.btnCategory.setOnClickListener { showCategoryPicker() }
        binding!!.btnGradingSystem.setOnClickListener {
            startActivity(Intent(activity, GradingSystemChooserActivity::class.java))
        }
        binding!!.btnInfo.setOnClickListener { showWeightInfoDialog() }
        // The note and every error marker start hidden; saveMark shows the markers and the
        // observers hide them again once a value is picked.
        binding!!.weightingNote.visibility = View.GONE
        // Shows the weightingNote view only while the content is scrolled
        binding!!.scroll.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0 && binding?.weightingNote?.visibility != View.VISIBLE) {
                binding?.weightingNote?.visibility = View.VISIBLE
            } else if (scrollY == 0 && binding?.weightingNote?.visibility != View.GONE) {
                binding?.weightingNote?.visibility = View.GONE
            }
        })
        binding!!.errorGrade.visibility = View.GONE
        binding!!.errorSubject.visibility = View.GONE
        binding!!.errorDate.visibility = View.GONE
        binding!!.errorTerm.visibility = View.GONE
        binding!!.errorCategory.visibility = View.GONE

        // Registered on the activity's fragment manager with viewLifecycleOwner, so the listener
        // goes away with the view and results are only delivered while the view is started.
        activity?.supportFragmentManager?.setFragmentResultListener(ACTION_KEY, viewLifecycleOwner) { key, bundle ->
            this.onActionResult(key, bundle)
        }

        // The base paddings are captured once, outside the listener, so each insets pass adds to
        // the XML values instead of to its own earlier result: a base bottom of 16 with a 48 bar
        // stays 64 on every pass rather than growing.
        val paddingLeft = binding!!.scroll.paddingLeft
        val paddingRight = binding!!.scroll.paddingRight
        val paddingBottom = binding!!.scroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(
            binding!!.scroll
        ) { scrollView: View, insets: WindowInsetsCompat ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // Left and right come from the display cutout only, while bottom comes from the system
            // bars.
            val left = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
            val right = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right
            scrollView.setPaddingLeft(paddingLeft + left)
            scrollView.setPaddingRight(paddingRight + right)
            scrollView.setPaddingBottom(paddingBottom + bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // ViewModel Observers
        observeViewModel()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        this.binding = null
    }

    /**
     * Runs on every resume, so a grading system changed in GradingSystemChooserActivity takes
     * effect on the keyboard when the user returns.
     */
    override fun onResume() {
        super.onResume()
        updateInputType()
    }

    /**
     * Every check runs before the early return, so each missing field gets its marker but only the
     * first message is toasted. For example, with a grade that parses, no date and weight "150",
     * errors holds the fill-required and weighting messages, and the fill-required one is shown.
     */
    private suspend fun saveMark(action: Int, closeActivity: Boolean) {
        val grade = currentBinding.gradeInput.text.toString()
        val weight = currentBinding.weightInput.text.toString()
        val note = currentBinding.noteInput.text.toString()
        val errors = ArrayList<Int>()

        if (grade.isEmpty()) {
            currentBinding.errorGrade.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }
        val subject = viewModel.subject.value
        if (subject == null) {
            currentBinding.errorSubject.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }
        val term = viewModel.term.value
        if (term == null) {
            currentBinding.errorTerm.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }
        val category = viewModel.category.value
        if (category == null) {
            currentBinding.errorCategory.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }
        val date = viewModel.date.value
        if (date == null) {
            currentBinding.errorDate.visibility = View.VISIBLE
            errors.add(R.string.error_fill_required_fields)
        }

        // A parse exception and a missing grading system both leave value null; either way the
        // grade marker and message are added and the grading systems dialog may open.
        var value: Float? = null
        try {
            value = MyApplication.getGradingSystem(requireContext())?.parseGrade(grade)
        } catch (e: Exception) {
            // A grade that can't be parsed leaves the value null
        }
        if (value == null) {
            currentBinding.errorGrade.visibility = View.VISIBLE
            errors.add(R.string.message_grade_not_allowed)
            showGradingSystemsDialog()
        }

        // An empty weight means 100 and a non-numeric one gives null; the range is 0 to 100
        // inclusive, so "0" and "100" pass while "100.5" and "abc" fail.
        val weighting = if (weight.isEmpty()) 100.0 else weight.toDoubleOrNull()
        if (weighting == null || weighting < 0.0 || weighting > 100.0) {
            errors.add(R.string.message_weighting_not_allowed)
        }

        if (errors.isNotEmpty()) {
            Toast.makeText(activity, errors[0], Toast.LENGTH_SHORT).show()
            return
        }

        // The non-null assertions and elvis fallbacks depend on the early return above. A fresh
        // random id and the current time are set on every mark built here.
        val mark = Mark(
            UUID.randomUUID().toString(),
            null,
            subject!!,
            term!!,
            value?.toDouble() ?: 0.0,
            weighting ?: 100.0,
            category!!,
            note,
            date!!,
            LocalDateTime.now()
        )

        // Both view model calls report success as a Boolean; on failure the form stays open with
        // its input intact.
        val success = if (action == ACTION_UPDATE) {
            viewModel.updateMark(mark)
        } else {
            viewModel.addMark(mark)
        }
        if (!success) {
            Toast.makeText(activity, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
            return
        }

        (parentFragment as? DialogFragment)?.dismiss()
        if (closeActivity) {
            activity?.finish()
        }
    }

    /**
     * Shown only while the stored preference is SHOW; ticking the checkbox before pressing either
     * button stores HIDDEN, so the dialog does not appear again.
     */
    private fun showGradingSystemsDialog() {
        val showDialogTag = PreferenceStore.get(requireContext(), "dialog_grading_systems")
        if (showDialogTag != PreferenceStore.PreferenceValue.SHOW) return

        val dialog = MaterialDialog(
            requireContext(),
            BottomSheet(LayoutMode.WRAP_CONTENT)
        )

        dialog.title(R.string.message_grade_not_allowed)
        dialog.message(R.string.add_mark_grading_systems_dialog_content)
        dialog.checkBoxPrompt(res = R.string.label_dont_show_again, isCheckedDefault = false, onToggle = null)
        dialog.positiveButton(R.string.drawer_settings) {
            if (it.isCheckPromptChecked()) {
                PreferenceStore.set(requireContext(), "dialog_grading_systems", PreferenceStore.PreferenceValue.HIDDEN)
            }
            startActivity(Intent(activity, GradingSystemChooserActivity::class.java))
        }
        dialog.negativeButton(R.string.label_close) {
            if (it.isCheckPromptChecked()) {
                PreferenceStore.set(requireContext(), "dialog_grading_systems", PreferenceStore.PreferenceValue.HIDDEN)
            }
        }
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.show()
    }

    private fun showWeightInfoDialog() {
        val dialog = MaterialDialog(requireContext())
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.title(R.string.add_marks_weight_info)
        dialog.message(R.string.add_marks_weight_info_content)
        dialog.negativeButton(R.string.label_close)
        dialog.show()
    }

    /**
     * Updates the #InputType of the input field
     */
    private fun updateInputType() {
        // When no grading system is available the category is null and the else branch returns,
        // leaving the previous input type. The numeric and text branches reset the filters to
        // empty so an AllCaps filter set earlier does not remain.
        val category = MyApplication.getGradingSystem(requireContext())?.category
        when (category) {
            GradingSystem.Category.NUMERIC -> {
                currentBinding.gradeInput.inputType = (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                currentBinding.gradeInput.filters = arrayOf()
            }
            GradingSystem.Category.TEXT -> {
                currentBinding.gradeInput.inputType = (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT)
                currentBinding.gradeInput.filters = arrayOf()
            }
            GradingSystem.Category.TEXT_ALL_CAPS -> {
                currentBinding.gradeInput.inputType = (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_CLASS_TEXT)
                currentBinding.gradeInput.filters = arrayOf(InputFilter.AllCaps())
            }
            else -> return
        }
    }

    /**
     * The key is not used. closeActivity defaults to true when absent, and getInt defaults to 0,
     * which equals ACTION_ADD, so a bundle without an action is saved as a new mark; any other
     * action value is ignored.
     */
    private fun onActionResult(key: String, bundle: Bundle) {
        val closeActivity = bundle.getBoolean(CLOSE_ACTIVITY, true)
        val action = bundle.getInt(ACTION)
        when (action) {
            ACTION_ADD -> {
                hideKeyboard()
                // saveMark suspends, so it runs in lifecycleScope after the keyboard is hidden.
                lifecycleScope.launch {
                    saveMark(ACTION_ADD, closeActivity)
                }
            }
            ACTION_UPDATE -> {
                hideKeyboard()
                lifecycleScope.launch {
                    saveMark(ACTION_UPDATE, closeActivity)
                }
            }
        }
    }

    /**
     * Items follow the enum's declaration order, and initialSelection 0 highlights the first
     * category whatever is currently chosen.
     */
    private fun showCategoryPicker() {
        val categories = Mark.Category.entries.toTypedArray()

        val anchor = createDialogBehavior(activity)
        val dialog = MaterialDialog(requireContext(), anchor)
        dialog.title(R.string.add_fragment_pick_category)
        dialog.negativeButton(R.string.label_cancel)
        dialog.positiveButton(R.string.label_select)
        dialog.listItemsSingleChoice(
            items = categories.map { getString(it.titleRes) },
            initialSelection = 0
        ) { _, i, _ ->
            viewModel.setCategory(categories[i])
        }
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.show()
    }

    private fun showDatePicker() {
        // The picker opens on the current date, or on today when none is set.
        val date = viewModel.date.value ?: LocalDate.now()
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(DateUtils.toEpochMillis(date))
            .build()

        datePicker.addOnPositiveButtonClickListener(this::onDateSelected)
        datePicker.show(parentFragmentManager, DATE_DIALOG_TAG)
    }

    /**
     * MaterialDatePicker reports the chosen day as UTC midnight, so reading it through a UTC
     * calendar keeps the local time zone from shifting the date by a day.
     */
    private fun onDateSelected(millis: Long) {
        val calendar = DateUtils.utcCalendar()
        calendar.timeInMillis = millis
        viewModel.setDate(DateUtils.toLocalDate(calendar))
    }

    /**
     * The current subject id is passed for preselection, and the chosen id is handed to the view
     * model.
     */
    private fun showSubjectPicker() {
        val context = requireContext()
        val anchor = createDialogBehavior(activity)
        SubjectPicker.create(
            context,
            subjects ?: emptyList(),
            viewModel.subject.value?.id,
            anchor
        ) {
            viewModel.setSubjectId(it)
        }.show()
    }

    /**
     * Returns the launched Job. The dialog is built only after allTerms emits its first value;
     * when that value is null or empty nothing is shown.
     */
    private fun showTermPicker() = lifecycleScope.launch {
        val terms = viewModel.allTerms.asFlow().first() ?: emptyList()
        if (terms.isEmpty()) return@launch

        val anchor = createDialogBehavior(activity)
        val dialog = MaterialDialog(requireContext(), anchor)
        dialog.title(R.string.add_fragment_pick_term)
        dialog.positiveButton(R.string.label_select)
        dialog.negativeButton(R.string.label_cancel)
        dialog.listItemsSingleChoice(
            items = terms.map { it.getDisplayName(currentBinding.root.context, locale) },
            initialSelection = 0
        ) { _, i, _ ->
            terms.getOrNull(i)?.let {
                viewModel.setTermId(it.id)
            }
        }
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.show()
    }

    /**
     * Each observer is bound to viewLifecycleOwner, so they are registered again for each new view
     * and dropped when it is destroyed.
     */
    private fun observeViewModel() {
        viewModel.term.observe(viewLifecycleOwner) { term ->
            currentBinding.termText.text =
                term?.getDisplayName(requireContext(), MyApplication.getLocale(requireContext())) ?: ""
            currentBinding.errorTerm.visibility = View.GONE
        }
        viewModel.subject.observe(viewLifecycleOwner) { subject ->
            if (subject != null) {
                currentBinding.subjectText.text = subject.name
                currentBinding.errorSubject.visibility = View.GONE
            } else {
                currentBinding.subjectText.text = ""
            }
        }
        // The non-null assertion throws if the view model emits a null list.
        viewModel.subjects.observe(viewLifecycleOwner) { list ->
            subjects = list!!.toMutableList()
        }
        viewModel.category.observe(viewLifecycleOwner) { category ->
            if (category != null) {
                currentBinding.categoryText.setText(category.titleRes)
                currentBinding.errorCategory.visibility = View.GONE
            } else {
                currentBinding.categoryText.text = ""
            }
        }
        viewModel.date.observe(viewLifecycleOwner) { date ->
            val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
            currentBinding.dateText.text = formatter.withLocale(locale).format(date).capitalizeFirst()
            currentBinding.errorDate.visibility = View.GONE
        }
        // The default grade, weight and note fill their fields only while those fields are blank,
        // so a value the user has typed, such as "8", is not overwritten by a later emission.
        viewModel.defaultGrade.observe(viewLifecycleOwner) { grade ->
            if (currentBinding.gradeInput.text.toString().isBlank()) {
                currentBinding.gradeInput.setText(gradingSystem?.formatGrade(grade.toFloat()) ?: "")
            }
        }
        viewModel.defaultWeight.observe(viewLifecycleOwner) { weight ->
            if (currentBinding.weightInput.text.toString().isBlank()) {
                // The weight is truncated to an integer, so 50.7 is shown as "50".
                currentBinding.weightInput.setText(weight.toInt().toString())
            }
        }
        viewModel.note.observe(viewLifecycleOwner) { note ->
            if (currentBinding.noteInput.text.toString().isBlank()) {
                currentBinding.noteInput.setText(note)
            }
        }
    }

    companion object {
        private const val ACTION_KEY = "action_key"
        private const val ACTION = "action"
        private const val CLOSE_ACTIVITY = "close_activity"
        /**
         * ACTION_ADD is 0, the same value Bundle.getInt returns for a missing key.
         */
        private const val ACTION_ADD = 0
        private const val ACTION_UPDATE = 1
        private const val DATE_DIALOG_TAG = "DatePickerFragment"
    }
}
