/*
 * A settings screen for one timetable, in which buttons open pickers and dialogs that write into
 * an activity-scoped TimetableCommitViewModel, and LiveData observers copy each changed value back
 * into the bound views. The view model is the single source of the displayed state, so a handler
 * only calls a setter and leaves the redraw to its observer. Saving starts when another screen
 * posts action 1 under "action_key"; delete, quit and member removal run as coroutines behind a
 * progress dialog. The fragment talks to its host only through fragment results on the activity's
 * fragment manager, for scroll position, colour, commit-button visibility and dismiss
 * confirmation. View access through b is valid only between onCreateView and onDestroyView.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.elevation.SurfaceColors
import composables.ActionButton
import composables.CollaborativeTimetableInfo
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.TimetableCommitBinding
import dialogs.DialogFactory
import drawables.ColorDrawableRound
import kotlinx.coroutines.launch
import app.sheets.NumberPickerDialogFactory
import repository.AuthRepository
import scheduling.ScheduleUtils
import sheets.InfoDialogFragment
import styles.ButtonStyle
import theme.AppTheme
import extensions.DateUtils
import utils.capitalizeFirst
import utils.hideKeyboard
import extensions.setPaddingBottom
import extensions.setPaddingLeft
import extensions.setPaddingRight
import utils.setRippleColor
import viewmodel.TimetableCommitViewModel
import viewmodel.TimetableCommitViewModelFactory
import viewmodel.TimetableSummary
import java.text.MessageFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle

/**
 * Extends BaseCommitFragment and adds the timetable-specific fields, the collaborative-timetable
 * actions, and the reactions to the host's save, colour and dismiss-confirmation results.
 */
class TimetableCommitFragment : BaseCommitFragment() {

    /**
     * Set in onCreate; composeBottomBar reads currentUser from it, so it must be assigned before
     * the Compose content is first composed.
     */
    lateinit var authRepository: AuthRepository

    /**
     * Scoped to the activity, so every fragment of the same activity that asks for this view model
     * gets the same instance; the factory is built from the MyApplication repositories only when
     * the property is first read.
     */
    val viewModel: TimetableCommitViewModel by activityViewModels {
        val app = activity?.application as MyApplication
        TimetableCommitViewModelFactory(
            requireActivity().application,
            app.timetableRepository,
            app.userRepository,
            app.lessonRepository,
            app.subjectRepository
        )
    }

    /**
     * MEDIUM style, localized by the default locale; the same formatter is shared by the start,
     * end and current-week date labels.
     */
    private val dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)

    private var binding: TimetableCommitBinding? = null

    /**
     * Non-null accessor over binding; it throws if read before onCreateView or after
     * onDestroyView, so any callback that can arrive late must not touch it then.
     */
    private val b get() = binding!!

    /**
     * Getters rather than stored values, so each read resolves the surface colour from the current
     * context; both need the fragment to be attached.
     */
    val surfaceColor: Int get() = SurfaceColors.SURFACE_0.getColor(requireContext())

    val surfaceColor1: Int get() = SurfaceColors.SURFACE_1.getColor(requireContext())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken here rather than in onCreateView so the repository is ready before the Compose
        // bottom bar subscribes to currentUser.
        val app: MyApplication = requireContext().applicationContext as MyApplication
        authRepository = app.authRepository
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = TimetableCommitBinding.inflate(inflater, container, false)
        val view = b.root

        // btnName gets the ripple colour but no click listener below; editing happens in etName
        // itself.
        listOf(
            b.btnName,
            b.btnColor,
            b.btnStartDate,
            b.btnEndDate,
            b.btnNumberOfWeeks,
            b.btnStartWeek,
            b.btnNumberOfDays,
            b.btnStartDay,
            b.btnDays,
            b.btnNumberOfPeriods,
            b.btnWeekNames
        ).forEach { it.setRippleColor(surfaceColor1) }

        // Each handler ignores the clicked view and only opens the matching dialog or picker.
        b.btnColor.setOnClickListener { onColorClick(it) }
        b.btnNumberOfWeeks.setOnClickListener { onNumberOfWeeksClick(it) }
        b.btnStartWeek.setOnClickListener { onStartWeekClick(it) }
        b.btnNumberOfDays.setOnClickListener { onNumberOfDaysClick(it) }
        b.btnStartDay.setOnClickListener { onStartDayClick(it) }
        b.btnDays.setOnClickListener { onDaysClick(it) }
        b.btnNumberOfPeriods.setOnClickListener { onNumberOfPeriodsClick(it) }
        b.btnStartDate.setOnClickListener { onStartDateClick(it) }
        b.btnEndDate.setOnClickListener { onEndDateClick(it) }
        // A long press clears the date to null, which the observer then shows as the
        // term_date_not_set text.
        b.btnStartDate.setOnLongClickListener { onStartDateLongClick(it) }
        b.btnEndDate.setOnLongClickListener { onEndDateLongClick(it) }
        b.btnWeekNames.setOnClickListener { onWeekNamesClick(it) }
        b.btnNameClear.setOnClickListener { onNameClearClick(it) }

        // Both Compose hosts read the view model directly, so they recompose on their own without
        // going through observeViewModel.
        b.composeInfo.setContent { composeInfoSection() }
        b.composeBottom.setContent { composeBottomBar() }

        view.setBackgroundColor(surfaceColor)
        b.scroll.setBackgroundColor(surfaceColor)
        // Every scroll step publishes the new Y offset to the host; onResume republishes it so the
        // host also holds the offset on return.
        b.scroll.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            saveScrollPosition(scrollY)
        }

        // Save the timetable when the flow asks for it
        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_key",
            viewLifecycleOwner
        ) { _, bundle ->
            val closeActivity = bundle.getBoolean("close_activity", true)
            // Only action 1 saves; a missing close_activity flag counts as true, so by default the
            // activity finishes after a successful save. The keyboard is hidden first so it does
            // not linger over the closing screen.
            if (bundle.getInt("action") == 1) {
                hideKeyboard()
                lifecycleScope.launch {
                    saveTimetable(1, closeActivity)
                }
            }
        }
        // The colour arrives as a fragment result and goes only into the view model; the color
        // observer then redraws the preview.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "color_key",
            viewLifecycleOwner
        ) { _, bundle ->
            viewModel.updateColor(bundle.getInt("color"))
        }
        // Every dismiss-confirmation request is answered at once with the positive result and an
        // empty bundle, so leaving this screen is never held up.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_flow_start_dismiss_user_confirmation",
            viewLifecycleOwner
        ) { _, _ ->
            activity?.supportFragmentManager?.setFragmentResult(
                "action_flow_positive_dismiss_user_confirmation",
                bundleOf()
            )
        }

        // The starting paddings are captured once, outside the listener, so each inset dispatch
        // adds to the original values instead of to padding already enlarged by an earlier call.
        val padding = b.scroll.paddingLeft
        val paddingRight = b.scroll.paddingRight
        val paddingBottom = b.scroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(b.scroll) { v: View,
                                                              insets: WindowInsetsCompat ->
            applyInsets(padding, paddingRight, paddingBottom, v, insets)
        }

        // Observe changes on view model
        observeViewModel()

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view tree; from here on, b throws.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // Tells the host to show its commit button and republishes the current scroll offset each
        // time this screen returns to the foreground.
        activity?.supportFragmentManager?.setFragmentResult("show_commit_button_key", Bundle())
        saveScrollPosition(b.scroll.scrollY)
    }

    @Composable
    private fun composeInfoSection() {
        AppTheme {
            // The info section receives the fragment itself, and its callback opens the info
            // dialog through showTimetableInfo.
            CollaborativeTimetableInfo(this@TimetableCommitFragment) { showTimetableInfo() }
        }
    }

    @Composable
    private fun composeBottomBar() {
        AppTheme {
            // isEnabled falls back to false until the LiveData has a value, so the delete button
            // shows during that time.
            val timetable by viewModel.timetable.observeAsState()
            val isEnabled by viewModel.isEnabled.observeAsState(false)
            val user by authRepository.currentUser.collectAsState()
            val uid = user?.uid
            val collaborativeTimetable = timetable as? CollaborativeTimetable
            // isOwner needs both a signed-in user and a CollaborativeTimetable; for example, with
            // isEnabled true, a plain timetable or a signed-out user gets the quit button, while
            // with isEnabled false delete always shows.
            val isOwner = uid != null && collaborativeTimetable != null && collaborativeTimetable.isOwner(uid)
            // Members of a shared timetable who don't own it can only quit it
            val canDelete = !isEnabled || isOwner

            Column {
                if (canDelete) {
                    ActionButton(
                        Modifier.padding(horizontal = 12.dp),
                        stringResource(R.string.timetable_commit_delete),
                        { showDeleteDialog() },
                        ButtonStyle.destructive
                    )
                } else {
                    // Same destructive style as delete, with an extra 2dp of bottom padding.
                    ActionButton(
                        Modifier
                            .padding(horizontal = 12.dp)
                            .padding(bottom = 2.dp),
                        stringResource(R.string.timetable_commit_quit),
                        { showQuitDialog() },
                        ButtonStyle.destructive
                    )
                }
            }
        }
    }

    /**
     * Every observer is tied to viewLifecycleOwner, so it stops at onDestroyView; LiveData also
     * delivers the value it already holds, so a recreated view is filled from the existing state
     * without a reload.
     */
    private fun observeViewModel() {
        viewModel.isEnabled.observe(viewLifecycleOwner) { isEnabled ->
            updateButtonsVisibility(isEnabled)
        }
        viewModel.timetableType.observe(viewLifecycleOwner) { timetableType ->
            updateTimetableType(timetableType)
        }
        viewModel.occurrenceMode.observe(viewLifecycleOwner) { occurrenceMode ->
            updateOccurrenceMode(occurrenceMode)
        }
        viewModel.name.observe(viewLifecycleOwner) { name ->
            setNameText(name)
        }
        viewModel.color.observe(viewLifecycleOwner) { color ->
            updateColor(color)
        }
        viewModel.startDate.observe(viewLifecycleOwner) { startDate ->
            updateStartDateText(startDate)
        }
        viewModel.endDate.observe(viewLifecycleOwner) { endDate ->
            updateEndDateText(endDate)
        }
        viewModel.numberOfPeriods.observe(viewLifecycleOwner) { numberOfPeriods ->
            updateNumberOfPeriodsText(numberOfPeriods)
        }
        viewModel.summary.observe(viewLifecycleOwner) { summary ->
            updateTimetableSummary(summary)
        }
        viewModel.numberOfDays.observe(viewLifecycleOwner) { numberOfDays ->
            updateNumberOfDaysText(numberOfDays)
        }
        viewModel.currentWeekDate.observe(viewLifecycleOwner) { currentWeekDate ->
            updateDateLabel(currentWeekDate)
        }
        viewModel.daysOfWeek.observe(viewLifecycleOwner) { daysOfWeek ->
            updateDaysOfWeekText(daysOfWeek)
        }
        viewModel.currentWeek.observe(viewLifecycleOwner) { currentWeek ->
            updateCurrentWeekText(currentWeek)
        }
    }

    private fun updateButtonsVisibility(isEnabled: Boolean) {
        // The save button and the Compose info section are shown or hidden together by the same
        // flag.
        b.btnSave.visibility = if (isEnabled) View.VISIBLE else View.GONE
        b.composeInfo.visibility = if (isEnabled) View.VISIBLE else View.GONE
    }

    /**
     * SHIFT shows the shift-only and shared sections. Every other type, including null, shows the
     * period-only and shared sections.
     */
    private fun updateTimetableType(timetableType: Timetable.TimetableType?) {
        // Hiding all three sections first keeps a section from the previous type from staying
        // visible; layoutOther ends up visible in both branches.
        b.layoutShiftOnly.visibility = View.GONE
        b.layoutPeriodOnly.visibility = View.GONE
        b.layoutOther.visibility = View.GONE

        if (timetableType == Timetable.TimetableType.SHIFT) {
            b.layoutShiftOnly.visibility = View.VISIBLE
            b.layoutOther.visibility = View.VISIBLE
        } else {
            b.layoutPeriodOnly.visibility = View.VISIBLE
            b.layoutOther.visibility = View.VISIBLE
        }
    }

    private fun updateOccurrenceMode(occurrenceMode: Timetable.OccurrenceMode?) {
        // Both week-related sections show only for PERIOD; null or any other mode hides them.
        b.layoutWeekOnly.visibility = View.GONE
        b.layoutWeekNames.visibility = View.GONE

        if (occurrenceMode == Timetable.OccurrenceMode.PERIOD) {
            b.layoutWeekOnly.visibility = View.VISIBLE
            b.layoutWeekNames.visibility = View.VISIBLE
        }
    }

    private fun updateStartDateText(startDate: LocalDate?) {
        // A null date shows the term_date_not_set text in place of a formatted date.
        b.tvStartDate.text =
            startDate?.format(dateFormatter) ?: getString(R.string.term_date_not_set)
    }

    private fun updateEndDateText(endDate: LocalDate?) {
        b.tvEndDate.text = endDate?.format(dateFormatter) ?: getString(R.string.term_date_not_set)
    }

    private fun updateDateLabel(date: LocalDate?) {
        // Unlike the start and end labels, this one has no fallback text for a null date.
        b.tvDate.text = dateFormatter.format(date)
    }

    private fun updateNumberOfDaysText(numberOfDays: Int?) {
        // The number is written as given, with no formatting or bounds applied.
        b.tvNumberOfDays.text = numberOfDays.toString()
    }

    private fun updateNumberOfPeriodsText(numberOfPeriods: Int?) {
        b.tvNumberOfPeriods.text = numberOfPeriods.toString()
    }

    private fun updateCurrentWeekText(currentWeek: Int?) {
        b.tvCurrentWeek.text = currentWeek.toString()
    }

    private fun updateColor(color: Int?) {
        // The preview is redrawn as a rounded drawable of the colour int; no fallback colour is
        // applied.
        b.colorPreview.background = ColorDrawableRound(color!!)
    }

    private fun setNameText(name: String?) {
        // Calls setText, so each new name from the view model replaces whatever is in the field.
        b.etName.setText(name)
    }

    private fun updateTimetableSummary(summary: TimetableSummary) {
        // The week settings come from the context each time, so a change to them shows on the next
        // summary update.
        val scheduleSettings = ScheduleUtils.getWeekSettings(requireContext())

        val numberOfPeriods = summary.numberOfPeriods
        val startDate = summary.startDate
        val numberOfDays = summary.numberOfDays
        val daysOfWeek = summary.daysOfWeek

        val scheduleText: String

        // All four values are needed to locate a week; if any one is missing, the summary is left
        // blank.
        if (numberOfPeriods != null && startDate != null && numberOfDays != null && daysOfWeek != null) {
            var weekName = ""
            // Look ahead week by week for the first one covered by the timetable
            val weeksToCheck: Int = 20 * 26
            val currentDate = LocalDate.now()
            // Starting with the current week (i = 0), it checks up to 20 * 26 = 520 weeks ahead
            // and stops at the first week whose index is 0 or more. For example, if getWeekIndex
            // returns -1 for weeks 0 to 2 and 1 for week 3, the text is the name of index 1; if no
            // week qualifies, the text stays empty.
            for (i in 0 until weeksToCheck) {
                val weekDate = currentDate.plusWeeks(i.toLong())
                val selectedWeek =
                    ScheduleUtils.getWeekIndex(
                        weekDate,
                        startDate,
                        numberOfDays,
                        numberOfPeriods,
                        scheduleSettings,
                        daysOfWeek
                    )
                val isWithinTimetableLength = selectedWeek >= 0
                if (isWithinTimetableLength) {
                    weekName = ScheduleUtils.getWeekName(
                        requireContext(),
                        selectedWeek,
                        numberOfPeriods
                    )
                    break
                }
            }
            scheduleText = weekName
        } else {
            scheduleText = ""
        }

        b.tvSummary.text = scheduleText
    }

    private fun updateDaysOfWeekText(daysOfWeek: List<DayOfWeek>) {
        // Only the weekday order matters here, not the date; LocalDate.with moves within the
        // current week, so the loop visits the seven days starting from the configured first day.
        val start = ScheduleUtils.getWeekSettings(requireContext())
        val now = LocalDate.now()
            .with(start.firstDayOfWeek)
        val sb = StringBuilder()
        for (i in 0L..6L) {
            val current = now.plusDays(i).dayOfWeek
            // Days are listed in the order of the configured week, not the order of the list. For
            // example, with Sunday first and a list of MONDAY and SUNDAY, the text reads Sunday's
            // short name, then Monday's.
            if (daysOfWeek.contains(current)) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(
                    current.getDisplayName(
                        TextStyle.SHORT,
                        MyApplication.getLocale(requireContext())
                    ).capitalizeFirst()
                )
            }
        }
        b.tvDays.text = sb.toString()
    }

    private fun showDeleteDialog() {
        // Cancelable, so a back press or an outside tap closes it without deleting; only the
        // positive button reaches onDeleteConfirmed.
        DialogFactory.create(
            context = requireContext(),
            drawableRes = R.drawable.ic_delete_outline,
            titleRes = R.string.timetable_commit_delete,
            messageRes = R.string.timetable_commit_dialog_delete_message,
            positiveButtonTextRes = R.string.label_delete,
            onPositiveButtonClick = { onDeleteConfirmed(it) },
            negativeButtonTextRes = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    private fun showTimetableInfo() {
        // Opens the info dialog only when the timetable and its remoteId are both non-null;
        // otherwise it shows the generic error toast.
        viewModel.timetable.value
            ?.remoteId
            ?.let {
                val dialogFragment = InfoDialogFragment()
                dialogFragment.setTimetableId(it)
                dialogFragment.show(
                    childFragmentManager,
                    InfoDialogFragment::class.simpleName
                )
            } ?: Toast.makeText(
            activity,
            R.string.message_error,
            Toast.LENGTH_SHORT
        )
            .show()
    }

    private fun showCurrentWeekDialog() {
        // The dialog does not open until the number of weeks is known.
        val numberOfWeeks = viewModel.numberOfWeeks.value ?: return
        // The sheet is kept in a variable so the item callback can dismiss it before acting.
        val sheetBuilder = MaterialDialog(requireContext())
        sheetBuilder
            .cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            .title(text = getString(R.string.timetable_scheduling_current_week))
            .negativeButton(res = R.string.label_cancel)
        // Labels count from 1 while the callback gets a 0-based index. For example, with three
        // weeks the second entry is labelled with 2 and delivers i = 1, which is passed on as is.
        val items = (1..numberOfWeeks)
            .map { getString(R.string.timetable_week_format, it.toString()) }
        sheetBuilder.listItems(
            items = items
        ) { _, i, _ ->
            if (i in 0..<numberOfWeeks) {
                // The range check keeps an index outside the listed weeks from reaching the view
                // model.
                sheetBuilder.dismiss()
                onCurrentWeekSelected(
                    index = i
                )
            }
        }
        sheetBuilder.show()
    }

    private fun showDatePicker(date: LocalDate?, callback: ((Long) -> Unit)) {
        // With no date set, the picker opens on today.
        val dateToCheck = date ?: LocalDate.now()
        // MaterialDatePicker works in UTC epoch milliseconds, which is why every callback turns
        // the result back into a date through DateUtils.utcCalendar instead of the local time
        // zone.
        val picker = MaterialDatePicker.Builder.datePicker()
            .setSelection(
                DateUtils.toEpochMillis(dateToCheck)
            )
            .build()
        picker.addOnPositiveButtonClickListener { time -> callback(time) }
        // Shown through parentFragmentManager under a fixed tag.
        picker.show(parentFragmentManager, "DatePickerFragment")
    }

    private fun showDaysOfWeekDialog() {
        val start = ScheduleUtils.getWeekSettings(requireContext())
        val startDate = LocalDate.now().with(start.firstDayOfWeek)
        // The seven days start from the configured first day, so both the labels and the indices
        // in this dialog follow that order.
        val week = (0L..6L)
            .map { startDate.plusDays(it).dayOfWeek }

        val allDays = week.map {
            it.getDisplayName(
                TextStyle.FULL,
                MyApplication.getLocale(requireContext())
            ).capitalizeFirst()
        }
            .toTypedArray()

        // Maps the stored days to their positions in week; takeIf drops any day whose indexOf
        // returns -1. With Monday first and a stored MONDAY and WEDNESDAY, the initial selection
        // is 0 and 2.
        val indices = viewModel.daysOfWeek.value?.mapNotNull { week.indexOf(it).takeIf { it >= 0 } }
            ?.toIntArray()

        val sheet = MaterialDialog(requireContext())
        sheet.cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            .title(text = getString(R.string.timetable_days_of_week))
            .positiveButton(res = R.string.label_select)
            .negativeButton(res = R.string.label_cancel)

        // The callback runs with all the checked indices, and an empty initial selection is used
        // when no days are stored.
        sheet.listItemsMultiChoice(
            items = allDays.toList(),
            initialSelection = indices ?: IntArray(0)
        ) { dialog, ints, _ ->
            onDaysOfWeekSelected(
                week = week,
                dialog = dialog,
                indices = ints
            )
        }

        sheet.show()
    }

    private fun showNumberOfDaysDialog() {
        // Choices range from 2 to 20 days; the current value seeds the picker, and the choice is
        // written straight to the view model.
        val numberPickerDialog = NumberPickerDialogFactory.createNumberPickerDialog(
            context = requireContext(),
            title = getString(R.string.timetable_number_of_days),
            initialValue = viewModel.numberOfDays.value,
            minValue = 2,
            maxValue = 20
        ) { value -> viewModel.setNumberOfDays(value) }
        numberPickerDialog.show()
    }

    private fun showNumberOfPeriodsDialog() {
        // Same picker as for days, but the range is 2 to 24 periods.
        val numberPickerDialog = NumberPickerDialogFactory.createNumberPickerDialog(
            context = requireContext(),
            title = getString(R.string.timetable_number_of_periods),
            initialValue = viewModel.numberOfPeriods.value,
            minValue = 2,
            maxValue = 24
        ) { value -> viewModel.setNumberOfPeriods(value) }
        numberPickerDialog.show()
    }

    private fun showNumberOfWeeksDialog() {
        // The choices are 1 to 4 weeks, each labelled with its number followed by the format_weeks
        // text formatted with that number.
        val numbers = (1..4).toList()
        val options = numbers
            .map { "$it " + MessageFormat.format(getString(R.string.format_weeks), it) }

        val sheet = MaterialDialog(requireContext())
        sheet
            .cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            .title(res = R.string.timetable_number_of_weeks)
            .negativeButton(res = R.string.label_cancel)

        sheet.listItems(
            items = options
        ) { _, i, _ ->
            numbers.getOrNull(i)?.let {
                viewModel.setNumberOfWeeks(it)
                sheet.dismiss()
            }
        }

        sheet.show()
    }

    /**
     * Public, unlike the other dialog methods; on confirmation the uid is passed on to
     * onRemoveMemberConfirmed.
     */
    fun showRemoveMemberDialog(uid: String) {
        DialogFactory.create(
            context = requireContext(),
            drawableRes = R.drawable.ic_delete_outline,
            titleRes = R.string.collaborative_timetable_dialog_delete_member_title,
            messageRes = R.string.collaborative_timetable_dialog_delete_member_message,
            positiveButtonTextRes = R.string.collaborative_timetable_dialog_delete_action_positive,
            onPositiveButtonClick = { dialog -> onRemoveMemberConfirmed(uid, dialog) },
            negativeButtonTextRes = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    private fun showQuitDialog() {
        // Built the same way as the delete dialog, but confirming leads to quitTimetable instead
        // of deleting.
        DialogFactory.create(
            context = requireContext(),
            drawableRes = R.drawable.ic_delete_outline,
            titleRes = R.string.timetable_commit_quit,
            messageRes = R.string.collaborative_timetable_dialog_quit_message,
            positiveButtonTextRes = R.string.collaborative_timetable_dialog_quit_action_positive,
            onPositiveButtonClick = { dialog -> onQuitConfirmed(dialog) },
            negativeButtonTextRes = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    /**
     * Edits the current-week date. It is wired to btnStartDay.
     */
    private fun showCurrentWeekDatePicker() {
        // Falls back to today when no current-week date is stored; the callback converts the
        // picker's UTC milliseconds to a date the same way the start and end date handlers do.
        val dateToCheck = viewModel.currentWeekDate.value ?: LocalDate.now()
        showDatePicker(
            date = dateToCheck,
            callback = { time ->
                val calendar = DateUtils.utcCalendar()
                calendar.timeInMillis = time
                viewModel.setCurrentWeekDate(DateUtils.toLocalDate(calendar))
            }
        )
    }

    private fun onEndDateMillisSelected(time: Long) {
        // A UTC calendar keeps the selected day from shifting when the device's time zone is
        // behind UTC.
        val calendar = DateUtils.utcCalendar()
        calendar.timeInMillis = time
        onEndDateSelected(DateUtils.toLocalDate(calendar))
    }

    private fun onStartDateSelected(date: LocalDate) {
        viewModel.setStartDate(date)
    }

    private fun onEndDateSelected(date: LocalDate) {
        viewModel.setEndDate(date)
    }

    private fun onNameClearClick(v: View) {
        // Only the text field is cleared; the name goes to the view model only when saveTimetable
        // reads etName.
        b.etName.setText("")
        hideKeyboard()
    }

    private fun onColorClick(v: View) {
        // Passes the colour currently in the view model, which can be null.
        showColorPicker(viewModel.color.value)
    }

    private fun onStartDateClick(v: View) {
        showDatePicker(
            date = viewModel.startDate.value,
            callback = { onStartDateMillisSelected(time = it) }
        )
    }

    private fun onEndDateClick(v: View) {
        showDatePicker(
            date = viewModel.endDate.value,
            callback = { onEndDateMillisSelected(time = it) }
        )
    }

    private fun onStartDateLongClick(v: View): Boolean {
        // Returning true consumes the long press, so the normal click that opens the picker does
        // not fire as well.
        viewModel.setStartDate(null)
        return true
    }

    private fun onEndDateLongClick(v: View): Boolean {
        viewModel.setEndDate(null)
        return true
    }

    private fun onWeekNamesClick(v: View) {
        // A navigation failure is only logged, and the user stays on this screen.
        try {
            findNavController().navigate(R.id.action_general_to_week_names)
        } catch (e: Exception) {
            Log.e(TAG, "Could not navigate from general to occurrence", e)
        }
    }

    private fun onNumberOfWeeksClick(v: View) {
        showNumberOfWeeksDialog()
    }

    private fun onStartWeekClick(v: View) {
        showCurrentWeekDialog()
    }

    private fun onNumberOfDaysClick(v: View) {
        showNumberOfDaysDialog()
    }

    private fun onStartDayClick(v: View) {
        showCurrentWeekDatePicker()
    }

    private fun onDaysClick(v: View) {
        showDaysOfWeekDialog()
    }

    private fun onNumberOfPeriodsClick(v: View) {
        showNumberOfPeriodsDialog()
    }

    private fun onRemoveMemberConfirmed(uid: String, dialog: Dialog) {
        // The removal runs in the fragment's lifecycleScope, so it keeps going after the
        // confirmation dialog closes and is cancelled if the fragment is destroyed.
        lifecycleScope.launch { removeMember(uid) }
    }

    private fun onQuitConfirmed(dialog: Dialog) {
        lifecycleScope.launch { quitTimetable() }
    }

    private fun onDeleteConfirmed(dialog: Dialog) {
        lifecycleScope.launch { deleteTimetable() }
    }

    private fun onDaysOfWeekSelected(
        week: List<DayOfWeek>,
        dialog: MaterialDialog,
        indices: IntArray
    ) {
        // Indices point into the same week list the dialog was built from; for example, with
        // Monday first, 0 and 2 become MONDAY and WEDNESDAY. Any negative index is turned into
        // null and then dropped by filterNotNull.
        val daysOfWeek = indices.map { index ->
            if (index >= 0) week[index] else null
        }
        viewModel.setDaysOfWeek(daysOfWeek.filterNotNull())
    }

    private fun onStartDateMillisSelected(time: Long) {
        val calendar = DateUtils.utcCalendar()
        calendar.timeInMillis = time
        onStartDateSelected(DateUtils.toLocalDate(calendar))
    }

    private fun onCurrentWeekSelected(index: Int) {
        // The 0-based index from showCurrentWeekDialog is passed to the view model unchanged,
        // inside lifecycleScope.
        lifecycleScope.launch { viewModel.setCurrentWeek(index) }
    }

    private fun saveScrollPosition(scrollY: Int) {
        // The host receives the offset under the key y of the scroll_y_key result.
        val args = bundleOf("y" to scrollY)
        activity?.supportFragmentManager?.setFragmentResult(
            "scroll_y_key",
            args
        )
    }

    private fun applyInsets(
        padding: Int,
        paddingRight: Int,
        paddingBottom: Int,
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // The bottom padding grows with the keyboard (ime) inset only, while left and right grow
        // with the system bar insets, so fields near the bottom can scroll above the keyboard. The
        // insets are returned unconsumed so other listeners still see them.
        val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val windowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPaddingLeft(padding + windowInsets.left)
        view.setPaddingRight(paddingRight + windowInsets.right)
        view.setPaddingBottom(paddingBottom + bottom)
        return insets
    }

    private suspend fun saveTimetable(action: Int, finishAfter: Boolean) {
        // The only check is for a blank name; the list form means the first error would be the one
        // shown.
        val errors = arrayListOf<Int>()
        val timetableName = b.etName.text.toString()

        // Empty fields check
        if (timetableName.isBlank()) errors.add(R.string.error_fill_required_fields)

        // If errors found, show them with toast and return
        if (errors.isNotEmpty()) {
            Toast.makeText(requireContext(), errors[0], Toast.LENGTH_SHORT).show()
            return
        }

        var success = false

        // Only action 1 calls save, so any other action value ends in the error toast.
        if (action == 1) {
            // Save changes
            success = viewModel.save(timetableName)
        }

        // If any error occurred, show feedback with toast
        if (!success) {
            Toast.makeText(activity, R.string.general_diary_error, Toast.LENGTH_SHORT).show()
        } else {
            // On success, the DialogFragment three levels up, if that ancestor is one, is
            // dismissed allowing state loss, which works even after onSaveInstanceState has run;
            // the activity then finishes only when finishAfter is true.
            val dialogFragment =
                parentFragment?.parentFragment?.parentFragment as? DialogFragment
            dialogFragment?.dismissAllowingStateLoss()

            if (finishAfter) {
                activity?.finish()
            }
        }
    }

    private suspend fun removeMember(uid: String) {
        // The progress dialog stays up while the suspend call runs and is dismissed before the
        // result is checked, whatever the outcome.
        val progressDialog = DialogFactory.createProgressDialog(
            requireContext(),
            R.string.collaborative_timetable_dialog_delete_member_removing
        )
        progressDialog.show()

        // Remove member
        viewModel.removeMember(uid).let {
            progressDialog.dismiss()

            // A non-null result counts as failure; onMemberRemoved runs only when the result is
            // null.
            if (it != null) {
                Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
                return
            }

            viewModel.onMemberRemoved()
        }
    }

    private suspend fun deleteTimetable() {
        val progressDialog = DialogFactory.createProgressDialog(
            requireContext(),
            R.string.timetable_settings_dialog_deleting_message
        )
        progressDialog.show()

        // Delete timetable
        viewModel.deleteTimetable().let {
            progressDialog.dismiss()

            // Close the screen if timetable was deleted successfully
            if (it == null) {
                activity?.finish()
            } else {
                Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private suspend fun quitTimetable() {
        val progressDialog = DialogFactory.createProgressDialog(
            requireContext(),
            R.string.timetable_settings_dialog_quitting_message
        )
        progressDialog.show()

        // Quit timetable
        viewModel.quitTimetable().let {
            progressDialog.dismiss()

            // Close the screen if timetable was quit successfully
            if (it == null) {
                activity?.finish()
            } else {
                Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Log tag used for the navigation failure in onWeekNamesClick.
         */
        private const val TAG = "TimetableCommitFrag"
    }

}
