/*
 * Builds the repeat page of the occurrence sheet in code. The shown occurrence comes from the
 * activity-wide LessonOccurrenceViewModel and is copied into a LessonCommitViewModel scoped to the
 * parent fragment. Every control writes through that model's setters and redraws from its
 * LiveData. The top rows follow getTimetableOccurrence, whose timetable chooses between a date and
 * a weekday and between times and periods. The repeat controls take their starting values once
 * from the pattern when the view is made, and afterwards getCurrentOccurrence only shows or hides
 * them. Each picker is a dialog whose callback calls one setter.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import app.quarotro.LessonCommitViewModel
import app.quarotro.LessonCommitViewModelFactory
import app.sheets.NumberPickerDialogFactory
import app.ui.binding.CustomRepeatBottomSheetBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import scheduling.ScheduleUtils
import util.toTimeOfDay
import viewmodels.LessonOccurrenceViewModel
import viewmodels.LessonOccurrenceViewModelFactory
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.RecurringPattern.TypeLabel
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The occurrence sheet's page: the shown occurrence's day, time or periods, week and whether it is
 * active, then its repeat type, interval, weekdays and end.
 */
class LessonRepeatFragment : Fragment() {
    /**
     * Calls requireActivity on every read, so it only works while the fragment is attached.
     */
    private val app get() = requireActivity().application as MyApplication

    // A lesson editor of the sheet's own that holds just the shown occurrence, so its setters edit that one
    private val viewModel: LessonCommitViewModel by viewModels({ requireParentFragment() }) { LessonCommitViewModelFactory(app) }
    /**
     * Activity-scoped, so this page reads the same occurrence that the rest of the activity's
     * sheet works with.
     */
    private val occurrenceModel: LessonOccurrenceViewModel by activityViewModels {
        LessonOccurrenceViewModelFactory(app, app.lessonRepository, app.occurrenceRepository, app.gradeRepository)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every row built below is added to binding.content.root.
        val binding = CustomRepeatBottomSheetBinding.inflate(inflater, container, false)
        binding.title.setText(R.string.lesson_repeat)
        // The dismiss signal goes through the activity's manager, not the parent fragment's.
        binding.backButton.setOnClickListener { requireActivity().supportFragmentManager.setFragmentResult("dialog_dismiss_key", Bundle()) }
        // Each emitted occurrence replaces the one with the same id in this page's model, so the
        // rows below follow it.
        occurrenceModel.occurrence.observe(viewLifecycleOwner) { it?.let { viewModel.replaceOccurrence(it.id, it) } }
        // Read once here: the radio group, the interval and the weekday boxes take their starting
        // state from it, and a later pattern change does not reset them.
        val pattern = occurrenceModel.getOccurrence()?.pattern
        val context = inflater.context

        val day = TextView(context).apply { setOnClickListener { pickDay() } }
        val start = TextView(context).apply { setOnClickListener { pickSlot(true) } }
        val finish = TextView(context).apply { setOnClickListener { pickSlot(false) } }
        val week = TextView(context).apply { setOnClickListener { pickWeek() } }
        // Setting isChecked in the observer below also fires this listener whenever the state
        // changes, which writes the occurrence's own value back.
        val active = CheckBox(context).apply {
            setText(R.string.lesson_active)
            setOnCheckedChangeListener { _, checked -> viewModel.setOccurrenceActive(checked) }
        }
        viewModel.getTimetableOccurrence().observe(viewLifecycleOwner) { (timetable, occurrence) ->
            // Until the occurrence arrives there is nothing to show, and the box must not set one
            occurrence ?: return@observe
            // A null timetable counts as time mode rather than period mode.
            val byPeriod = timetable?.mode == Timetable.OccurrenceMode.PERIOD
            // Only SHIFT timetables show a date; any other type, or none, shows the weekday from
            // dayIndex.
            day.text = if (timetable?.type == Timetable.TimetableType.SHIFT) {
                occurrence.date.format(DATE)
            } else {
                DayOfWeek.entries.getOrNull(occurrence.dayIndex)?.getDisplayName(TextStyle.FULL, Locale.getDefault())
            }
            start.hint = getString(if (byPeriod) R.string.lesson_period_first else R.string.lesson_start)
            // Start and end times are minutes since midnight, formatted by time().
            start.text = if (byPeriod) occurrence.position?.let { getString(R.string.lesson_period, it) } else occurrence.startTime?.let(::time)
            finish.hint = getString(if (byPeriod) R.string.timetable_number_of_periods else R.string.lesson_end)
            finish.text = if (byPeriod) occurrence.count?.let { getString(R.string.lesson_period_count, it) } else occurrence.endTime?.let(::time)
            // The week row appears only for timetables of more than one week; a null week count
            // counts as one.
            week.isVisible = (timetable?.numberOfWeeks ?: 1) > 1
            // A negative weekIndex, which pickWeek stores as -1, means every week.
            week.text = occurrence.weekIndex.takeIf { it >= 0 }?.let { ScheduleUtils.getWeekName(context, it, timetable?.numberOfWeeks ?: 1) }
                ?: getString(R.string.lesson_every_week)
            // A null active flag counts as active.
            active.isChecked = occurrence.active != false
        }

        // Child 0 is "none" and child ordinal + 1 belongs to each TypeLabel; both the initial
        // check and the label observer rely on this mapping.
        val types = RadioGroup(context)
        types.addView(RadioButton(context).apply { setText(R.string.lesson_repeat_none) })
        // These buttons get their text later from getPatternTypeLabels.
        TypeLabel.entries.forEach { _ -> types.addView(RadioButton(context)) }
        // For example, a pattern whose type has ordinal 1 checks child 2, and no pattern checks
        // "none". This runs before the listener is set, so the starting selection writes nothing
        // back.
        types.check(types.getChildAt(pattern?.type?.ordinal?.plus(1) ?: 0).id)
        // A label names its type; the "none" text names none, which clears the pattern
        types.setOnCheckedChangeListener { group, id -> viewModel.setPatternTypeByLabel(group.findViewById<RadioButton>(id).text.toString()) }
        // Any text that is not a number, including empty text, is written as 0; a stored interval
        // of 0 or less leaves the field blank.
        val interval = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.lesson_repeat_interval)
            pattern?.interval?.takeIf { it > 0 }?.let { setText(it.toString()) }
            doAfterTextChanged { viewModel.setRepeatInterval(it.toString().toIntOrNull() ?: 0) }
        }
        val days = LinearLayout(context)
        // One box per weekday from Monday to Sunday; pattern.weekDays is matched against
        // DayOfWeek.value, where 1 is Monday and 7 is Sunday.
        DayOfWeek.entries.forEach { day ->
            days.addView(CheckBox(context).apply {
                text = day.getDisplayName(TextStyle.NARROW, Locale.getDefault())
                isChecked = pattern?.weekDays?.contains(day.value) == true
                // The listener ignores the new checked state and toggles the day, so it relies on
                // the box starting in step with the pattern, as set just above.
                setOnCheckedChangeListener { _, _ -> viewModel.toggleRepeatDay(day) }
            })
        }
        val end = TextView(context).apply { setOnClickListener { pickEnd() } }

        viewModel.getPatternTypeLabels().observe(viewLifecycleOwner) { labels ->
            TypeLabel.entries.forEach { (types.getChildAt(it.ordinal + 1) as RadioButton).text = labels[it] }
        }
        // The interval and the end show only while there is a pattern, and the weekday boxes only
        // for a WEEKLY one.
        viewModel.getCurrentOccurrence().observe(viewLifecycleOwner) {
            val current = it?.pattern
            interval.isVisible = current != null
            days.isVisible = current?.type == TypeLabel.WEEKLY
            end.isVisible = current != null
            // A null end date puts the "never" text into the ends string.
            end.text = getString(R.string.lesson_repeat_ends, current?.endDate?.format(DATE) ?: getString(R.string.lesson_repeat_never))
        }
        // The order of this list is the order of the rows on screen.
        listOf(day, start, finish, week, active, types, interval, days, end).forEach { binding.content.root.addView(it) }
        return binding.root
    }

    /** Picks the weekday (0 = Monday) in a WEEKLY timetable, the date in a SHIFT one. */
    private fun pickDay() {
        // Without a loaded state or an occurrence date, no picker opens.
        val (timetable, occurrence) = viewModel.getTimetableOccurrence().value ?: return
        val date = occurrence?.date ?: return
        if (timetable?.type == Timetable.TimetableType.SHIFT) {
            // DatePickerDialog months are 0-based, hence the - 1 going in and the + 1 coming out.
            DatePickerDialog(requireContext(), { _, year, month, dayOfMonth ->
                viewModel.setOccurrenceDate(LocalDate.of(year, month + 1, dayOfMonth))
            }, date.year, date.monthValue - 1, date.dayOfMonth).show()
            return
        }
        // Only the first dayCount weekdays from Monday are offered. For example, a dayCount of 5
        // gives Monday to Friday, and null gives all 7.
        val weekdays = DayOfWeek.entries.take(timetable?.dayCount ?: DayOfWeek.entries.size)
        MaterialAlertDialogBuilder(requireContext())
            .setItems(weekdays.map { it.getDisplayName(TextStyle.FULL, Locale.getDefault()) }.toTypedArray()) { _, index ->
                viewModel.setOccurrenceIndex(index)
                // with(DayOfWeek) stays inside the date's Monday-to-Sunday week. For example,
                // picking Monday for a Wednesday date moves it two days back.
                viewModel.alignOccurrenceToWeekday(date.with(weekdays[index]))
            }
            .show()
    }

    /** Picks the start ([first]) or end time in HOUR mode, the first period or the number of periods in PERIOD mode. */
    private fun pickSlot(first: Boolean) {
        val (timetable, occurrence) = viewModel.getTimetableOccurrence().value ?: return
        occurrence ?: return
        if (timetable?.mode == Timetable.OccurrenceMode.PERIOD) {
            // A missing position counts as period 1.
            val position = occurrence.position ?: 1
            // timetable cannot be null here because its mode matched; the number of periods itself
            // may be null.
            val periods = timetable.numberOfPeriods
            // The arguments are the title, the starting value, a minimum of 1 and a maximum. For
            // the count, the maximum is the number of periods left from position: 8 periods from
            // position 3 allows at most 6.
            NumberPickerDialogFactory.createNumberPickerDialog(
                requireContext(),
                getString(if (first) R.string.lesson_period_first else R.string.timetable_number_of_periods),
                if (first) position else occurrence.count ?: 1,
                1,
                if (first) periods else periods?.minus(position - 1)
            ) { if (first) viewModel.setOccurrencePosition(it) else viewModel.setOccurrenceCount(it) }.show()
            return
        }
        // A missing time starts the picker at the current time; like the stored values, it is
        // taken as minutes since midnight.
        val minutes = (if (first) occurrence.startTime else occurrence.endTime) ?: LocalTime.now().toTimeOfDay()
        // The choice is converted back to minutes, so 14:05 becomes 845. The dialog follows the
        // device's 24-hour setting.
        TimePickerDialog(requireContext(), { _, hour, minute ->
            if (first) viewModel.setOccurrenceStartTime(hour * 60L + minute) else viewModel.setOccurrenceEndTime(hour * 60L + minute)
        }, (minutes / 60).toInt(), (minutes % 60).toInt(), DateFormat.is24HourFormat(requireContext())).show()
    }

    /** Picks the week of a timetable of several weeks; the first item, -1, is every week. */
    private fun pickWeek() {
        // With no timetable or no week count, nothing opens.
        val weeks = viewModel.getActiveTimetable().value?.numberOfWeeks ?: return
        // Item 0 is every week, and item i is week i - 1.
        val names = listOf(getString(R.string.lesson_every_week)) + (0 until weeks).map { ScheduleUtils.getWeekName(requireContext(), it, weeks) }
        // index - 1 maps the items back, so item 0 becomes -1 and item 1 becomes week 0.
        MaterialAlertDialogBuilder(requireContext())
            .setItems(names.toTypedArray()) { _, index -> viewModel.setOccurrenceWeekIndex(index - 1) }
            .show()
    }

    /**
     * minutes must be between 0 and 1439, the range that ofSecondOfDay accepts once multiplied by
     * 60.
     */
    private fun time(minutes: Long) = LocalTime.ofSecondOfDay(minutes * 60).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))

    /** Picks the repeat's last date; "never" lets it repeat without end. */
    private fun pickEnd() {
        val occurrence = viewModel.getCurrentOccurrence().value ?: return
        // The picker opens at the current end date, or at the occurrence's own date when there is
        // none.
        val date = occurrence.pattern?.endDate ?: occurrence.date
        DatePickerDialog(requireContext(), { _, year, month, day ->
            viewModel.setRepeatEndDate(LocalDate.of(year, month + 1, day))
        }, date.year, date.monthValue - 1, date.dayOfMonth).apply {
            // The neutral button clears the end instead of choosing a date.
            setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.lesson_repeat_never)) { _, _ -> viewModel.clearRepeatEnd() }
        }.show()
    }

    private companion object {
        /**
         * Medium localized date format, used for both the SHIFT day row and the end row.
         */
        val DATE: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }
}
