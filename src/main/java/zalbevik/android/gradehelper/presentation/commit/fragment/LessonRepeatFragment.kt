package zalbevik.android.gradehelper.presentation.commit.fragment

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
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
import app.quarotro.QuaroTroViewModel
import app.quarotro.QuaroTroViewModelFactory
import app.ui.binding.CustomRepeatBottomSheetBinding
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.util.Locale
import viewmodels.LessonOccurrenceViewModel
import viewmodels.LessonOccurrenceViewModelFactory
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.RecurringPattern.TypeLabel
import zalbevik.android.gradehelper.utilities.MyApplication

/** The occurrence sheet's repeat page: the shown occurrence's repeat type, interval, weekdays and end. */
class LessonRepeatFragment : Fragment() {
    private val app get() = requireActivity().application as MyApplication

    // A lesson editor of the sheet's own that holds just the shown occurrence, so its setters edit that one
    private val viewModel: QuaroTroViewModel by viewModels({ requireParentFragment() }) { QuaroTroViewModelFactory(app) }
    private val occurrenceModel: LessonOccurrenceViewModel by activityViewModels {
        LessonOccurrenceViewModelFactory(app, app.lessonRepository, app.occurrenceRepository, app.gradeRepository)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = CustomRepeatBottomSheetBinding.inflate(inflater, container, false)
        binding.title.setText(R.string.lesson_repeat)
        binding.backButton.setOnClickListener { requireActivity().supportFragmentManager.setFragmentResult("dialog_dismiss_key", Bundle()) }
        occurrenceModel.occurrence.observe(viewLifecycleOwner) { it?.let { viewModel.replaceOccurrence(it.id, it) } }
        val pattern = occurrenceModel.getOccurrence()?.pattern
        val context = inflater.context

        val types = RadioGroup(context)
        types.addView(RadioButton(context).apply { setText(R.string.lesson_repeat_none) })
        TypeLabel.entries.forEach { _ -> types.addView(RadioButton(context)) }
        types.check(types.getChildAt(pattern?.type?.ordinal?.plus(1) ?: 0).id)
        // A label names its type; the "none" text names none, which clears the pattern
        types.setOnCheckedChangeListener { group, id -> viewModel.filterOccurrenceState(group.findViewById<RadioButton>(id).text.toString()) }
        val interval = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setHint(R.string.lesson_repeat_interval)
            pattern?.interval?.takeIf { it > 0 }?.let { setText(it.toString()) }
            doAfterTextChanged { viewModel.setRepeatInterval(it.toString().toIntOrNull() ?: 0) }
        }
        val days = LinearLayout(context)
        DayOfWeek.entries.forEach { day ->
            days.addView(CheckBox(context).apply {
                text = day.getDisplayName(TextStyle.NARROW, Locale.getDefault())
                isChecked = pattern?.weekDays?.contains(day.value) == true
                setOnCheckedChangeListener { _, _ -> viewModel.toggleRepeatDay(day) }
            })
        }
        val end = TextView(context).apply { setOnClickListener { pickEnd() } }

        viewModel.getPatternTypeLabels().observe(viewLifecycleOwner) { labels ->
            TypeLabel.entries.forEach { (types.getChildAt(it.ordinal + 1) as RadioButton).text = labels[it] }
        }
        viewModel.getCurrentOccurrence().observe(viewLifecycleOwner) {
            val current = it?.pattern
            interval.isVisible = current != null
            days.isVisible = current?.type == TypeLabel.WEEKLY
            end.isVisible = current != null
            end.text = getString(R.string.lesson_repeat_ends, current?.endDate?.format(DATE) ?: getString(R.string.lesson_repeat_never))
        }
        listOf(types, interval, days, end).forEach { binding.content.root.addView(it) }
        return binding.root
    }

    /** Picks the repeat's last date; "never" lets it repeat without end. */
    private fun pickEnd() {
        val occurrence = viewModel.getCurrentOccurrence().value ?: return
        val date = occurrence.pattern?.endDate ?: occurrence.date
        DatePickerDialog(requireContext(), { _, year, month, day ->
            viewModel.setRepeatEndDate(LocalDate.of(year, month + 1, day))
        }, date.year, date.monthValue - 1, date.dayOfMonth).apply {
            setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.lesson_repeat_never)) { _, _ -> viewModel.clearRepeatEnd() }
        }.show()
    }

    private companion object {
        val DATE: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }
}
