/*
 * A form for creating or editing one course entry. When an "entity_id" argument is present, it
 * loads that entry into the view model, then copies the view model's category, date, time, checked
 * and note LiveData into the bound views. The user changes category, date and time through
 * pickers, and each picker writes its value back to the view model. Saving starts from outside: a
 * fragment result arrives under "action_key" on the activity's fragment manager, and its action
 * code picks update or insert once the required fields pass validation. The binding exists only
 * between onCreateView and onDestroyView, so every view access needs a live view.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.CommitBinding
import entity.CourseEntry
import extensions.DateUtils
import extensions.createDialogBehavior
import extensions.setPaddingLeft
import extensions.setPaddingRight
import extensions.setPaddingBottom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import utils.capitalizeFirst
import app.quarotro.CommitViewModel
import app.quarotro.CommitViewModelFactory

class CommitFragment : BaseCommitFragment() {

    private var binding: CommitBinding? = null

    /**
     * Non-null accessor for the binding; it throws if read before onCreateView or after
     * onDestroyView has cleared the binding.
     */
    private val viewBinding: CommitBinding
        get() = binding!!

    private lateinit var dateFormat: DateTimeFormatter
    private lateinit var hourFormat: DateTimeFormatter

    /**
     * The factory is called on first access, which is the loadEntry call in onCreate when an id is
     * given, or otherwise the observers set up in onCreateView.
     */
    private val viewModel: CommitViewModel by viewModels(factoryProducer = { createViewModelFactory() })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both formatters are built once from the app's locale: FULL date style and SHORT time
        // style, each laid out by that locale's conventions.
        val locale = MyApplication.getLocale(requireContext())
        dateFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)
        hourFormat = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)

        // With no "entity_id" argument the form starts empty and the view model's values stay null
        // until the user sets them.
        arguments?.getString("entity_id")?.let { id ->
            viewModel.loadEntry(id)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CommitBinding.inflate(inflater, container, false)
        val view = viewBinding.root

        viewBinding.timeRow.setOnClickListener(::onTimeClick)
        viewBinding.dateRow.setOnClickListener(::onDateClick)
        viewBinding.categoryRow.setOnClickListener(::onCategoryClick)
        // Error markers and the divider start hidden; saveEntry shows the error markers, and each
        // observer hides its marker again once a value arrives.
        viewBinding.dateError.visibility = GONE
        viewBinding.timeError.visibility = GONE
        viewBinding.categoryError.visibility = GONE
        viewBinding.scrollDivider.visibility = GONE
        viewBinding.scrollView.setOnScrollChangeListener(::onScrollChanged)

        // The listener is tied to viewLifecycleOwner, so results are delivered only while this
        // view is at least started, and the registration is removed when the view is destroyed.
        activity?.supportFragmentManager?.setFragmentResultListener("action_key", viewLifecycleOwner, ::onActionResult)

        // The layout's padding is captured once, so each insets pass adds to the original value
        // instead of piling onto padding that was already adjusted.
        val paddingStart = viewBinding.scrollView.paddingLeft
        val paddingEnd = viewBinding.scrollView.paddingRight
        val paddingBottom = viewBinding.scrollView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(viewBinding.scrollView) { v, insets ->
            applyWindowInsets(paddingStart, paddingEnd, paddingBottom, v, insets)
        }

        // Because the observers use viewLifecycleOwner, they go away with the view; when the view
        // is recreated they re-attach and receive the current values again.
        observeViewModel()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding releases the destroyed view hierarchy while the fragment instance
        // itself may live on.
        binding = null
    }

    private fun createViewModelFactory(): ViewModelProvider.Factory {
        return CommitViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).attendanceRepository,
        )
    }

    private fun observeViewModel() {
        viewModel.category.observe(viewLifecycleOwner, ::showCategory)
        viewModel.date.observe(viewLifecycleOwner, ::showDate)
        viewModel.time.observe(viewLifecycleOwner, ::showTime)
        viewModel.checked.observe(viewLifecycleOwner, ::showChecked)
        viewModel.note.observe(viewLifecycleOwner, ::showNote)
    }

    private fun onTimeClick(v: View) {
        showTimePicker()
    }

    private fun onDateClick(v: View) {
        showDatePicker()
    }

    private fun onCategoryClick(v: View) {
        showCategoryPicker()
    }

    private fun onScrollChanged(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // The divider shows whenever the content is scrolled away from the top and hides at
        // exactly zero; visibility is written only when it changes. A negative scrollY matches
        // neither branch.
        if (scrollY > 0) {
            if (binding?.scrollDivider?.visibility != VISIBLE) {
                binding?.scrollDivider?.visibility = VISIBLE
            }
        } else if (scrollY == 0) {
            if (binding?.scrollDivider?.visibility != GONE) {
                binding?.scrollDivider?.visibility = GONE
            }
        }
    }

    private fun onActionResult(requestKey: String, result: Bundle) {
        // A missing "close_activity" counts as true, so after a successful save the activity
        // finishes unless the sender passes false.
        val closeActivity = result.getBoolean("close_activity", true)

        // getInt returns 0 when "action" is missing, so such a result saves with action 0; codes
        // other than 0 and 1 do nothing.
        when (result.getInt("action")) {
            0 -> {
                lifecycleScope.launchWhenCreated { saveEntry(0, closeActivity) }
            }
            1 -> {
                lifecycleScope.launchWhenCreated { saveEntry(1, closeActivity) }
            }
        }
    }

    private suspend fun saveEntry(action: Int, closeActivity: Boolean) {
        // Each failed check adds the same message, so every missing field gets its marker shown,
        // while the toast shows only the first message.
        val errors = mutableListOf<Int>()

        val category = viewModel.category.value
        if (category == null) {
            errors += R.string.error_fill_required_fields
            viewBinding.categoryError.visibility = VISIBLE
        }

        val date = viewModel.date.value
        if (date == null) {
            errors += R.string.error_fill_required_fields
            viewBinding.dateError.visibility = VISIBLE
        }

        val time = viewModel.time.value
        // Time is required unless the category is ABSENT, and a null category counts as not
        // ABSENT. For example, if category, date and time are all null, three entries are added
        // and all three markers become visible.
        if (time == null && category != CourseEntry.EntryCategory.ABSENT) {
            errors += R.string.error_fill_required_fields
            viewBinding.timeError.visibility = VISIBLE
        }

        if (errors.isNotEmpty()) {
            Toast.makeText(activity, errors[0], Toast.LENGTH_SHORT).show()
            return
        }

        val id = UUID.randomUUID().toString()
        // The date is non-null here because validation returned otherwise. An entry without a time
        // gets LocalTime.MIN, so date D is saved as D at 00:00.
        val dateTime = LocalDateTime.of(date!!, time ?: LocalTime.MIN)
        // Checked and note are read from the views rather than the LiveData, so what is saved is
        // exactly what the screen shows.
        val checked = viewBinding.checkedSwitch.isChecked
        val note = viewBinding.noteEdit.text.toString()
        // Every save builds the entity with a new random UUID, and the second field is passed as
        // null.
        val entity = CourseEntry(id, null, category!!, dateTime, checked, note)
        // Action 1 goes through updateEntry, any other action through insertEntry
        val outcome = if (action == 1) {
            viewModel.updateEntry(entity)
        } else {
            viewModel.insertEntry(entity)
        }
        // On failure the form stays open and only a generic error toast appears.
        if (!outcome) {
            Toast.makeText(activity, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
            return
        }

        // On success, the parent fragment is dismissed first if it is a DialogFragment, and the
        // activity is finished afterwards when requested.
        val parentFragment = parentFragment
        if (parentFragment is DialogFragment) {
            parentFragment.dismiss()
        }
        if (closeActivity) {
            activity?.finish()
        }
    }

    private fun showCategoryPicker() {
        val dialog = MaterialDialog(requireContext(), createDialogBehavior(activity))
        dialog.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        dialog.title(R.string.add_fragment_pick_category)
        dialog.negativeButton(R.string.label_cancel)
        dialog.positiveButton(R.string.label_select)
        dialog.listItemsSingleChoice(
            items = viewModel.categories.map { getString(it.labelRes) },
            initialSelection = viewModel.categories.indexOf(viewModel.category.value),
            selection = ::selectCategory
        )
        dialog.show()
    }

    private fun selectCategory(dlg: MaterialDialog, index: Int, text: CharSequence) {
        // The dialog items were built from this same categories list, so the position maps
        // straight back to its category.
        val category = viewModel.categories[index]
        viewModel.setCategory(category)
        viewBinding.categoryError.visibility = GONE
    }

    private fun showDatePicker() {
        // Falls back to today when no date is set.
        val date = viewModel.date.value ?: LocalDate.now()
        val picker = com.google.android.material.datepicker.MaterialDatePicker.Builder.datePicker()
                .setSelection(DateUtils.toEpochMillis(date)).build()
        picker.addOnPositiveButtonClickListener ( ::onDatePicked )
        picker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun onDatePicked(selection: Long) {
        // The selection is read through DateUtils' UTC calendar and converted to a LocalDate.
        // setDate then fires showDate, which also hides the date error.
        val c = DateUtils.utcCalendar()
        c.timeInMillis = selection
        viewModel.setDate(DateUtils.toLocalDate(c))
    }

    private fun showTimePicker() {
        val time = viewModel.time.value ?: LocalTime.now()
        val picker = MaterialTimePicker.Builder()
                .setTimeFormat(context?.let { DateUtils.timeFormat(it) } ?: TimeFormat.CLOCK_12H).setHour(time.hour).setMinute(time.minute).build()
        // also passes the picker itself to onTimePicked, which reads hour and minute from it.
        picker.addOnPositiveButtonClickListener { picker.also(::onTimePicked) }
        picker.show(parentFragmentManager, "TimePickerFragment")
    }

    private fun onTimePicked(picker: MaterialTimePicker) {
        // The picker's hour is 0–23; seconds are left at zero.
        val time = LocalTime.of(picker.hour, picker.minute)
        viewModel.setTime(time)
    }

    private fun showDate(date: LocalDate) {
        // The formatted date gets its first letter capitalized before display.
        viewBinding.dateText.text = dateFormat.format(date).capitalizeFirst()
        viewBinding.dateError.visibility = GONE
    }

    private fun showTime(time: LocalTime) {
        viewBinding.timeText.text = hourFormat.format(time)
        viewBinding.timeError.visibility = GONE
    }

    private fun showChecked(checked: Boolean) {
        viewBinding.checkedSwitch.isChecked = checked
    }

    private fun showNote(note: String?) {
        viewBinding.noteEdit.setText(note)
    }

    private fun showCategory(category: CourseEntry.EntryCategory) {
        viewBinding.categoryText.setText(category.labelRes)
        // Choosing ABSENT hides the time row, matching saveEntry, which then skips the time check;
        // any time set earlier stays in the view model and is still saved.
        viewBinding.timeRow.visibility = if (category == CourseEntry.EntryCategory.ABSENT) GONE else VISIBLE
    }

    /**
     * Left and right padding grow by the display-cutout insets, and bottom padding grows by the
     * system-bar insets; top padding is untouched. For example, an original bottom of 16 with a 48
     * navigation bar gives 64. The insets are returned so child views still receive them.
     */
    private fun applyWindowInsets(paddingStart: Int, paddingEnd: Int, paddingBottom: Int, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout())

        view.setPaddingLeft(paddingStart + cutoutInsets.left)
        view.setPaddingRight(paddingEnd + cutoutInsets.right)
        view.setPaddingBottom(paddingBottom + systemBarsInsets.bottom)

        return insets
    }

    companion object
}
