/*
 * Two dialogs edit the agenda filter held by the activity-scoped AgendaViewModel. FilterSheet
 * starts from the current filter, or a default one, and offers radio groups for view mode and list
 * type plus a checkbox. On save it maps the checked button ids back to enum entries and passes a
 * new Filter to setFilter. SelectionSheet changes only the list type and copies everything else.
 * Cancelling writes nothing.
 */
package agenda

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import viewmodel.AgendaViewModel
import viewmodel.AgendaViewModel.ListType
import viewmodel.AgendaViewModel.ViewMode
import zalbevik.android.gradehelper.R

/** Sets the agenda's view mode, list type and whether completed events show. */
class FilterSheet : DialogFragment() {
    private val viewModel: AgendaViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val filter = viewModel.filter.value ?: AgendaViewModel.Filter()
        // Ids start at 1 for modes and 11 for types. The two groups cannot share an id while there
        // are at most ten view modes.
        val modes = choices(ViewMode.entries.map { it.titleRes }, filter.viewMode.ordinal, 1)
        val types = choices(ListType.entries.map { it.titleRes }, filter.listType.ordinal, 11)
        val completed = CheckBox(requireContext()).apply {
            setText(R.string.agenda_show_completed)
            isChecked = filter.showCompleted
        }
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(modes)
            addView(types)
            addView(completed)
        }
        return MaterialDialog(requireContext())
            .title(R.string.label_filter)
            .customView(view = content, scrollable = true)
            .positiveButton(R.string.label_save) {
                viewModel.setFilter(
                    AgendaViewModel.Filter(
                        completed.isChecked,
                        ViewMode.entries[modes.checkedRadioButtonId - 1],
                        ListType.entries[types.checkedRadioButtonId - 11]
                    )
                )
            }
            .negativeButton(R.string.label_cancel)
    }

    // A button's id is [base] plus the position of its label.
    private fun choices(labels: List<Int>, checked: Int, base: Int) = RadioGroup(requireContext()).apply {
        labels.forEachIndexed { i, label -> addView(RadioButton(context).apply { id = base + i; setText(label) }) }
        // The current ordinal is checked, so a group always has a checked button. Ordinal 1 with
        // base 11 checks id 12.
        check(base + checked)
    }
}

/** Picks the list type the LIST mode shows. */
class SelectionSheet : DialogFragment() {
    private val viewModel: AgendaViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val filter = viewModel.filter.value ?: AgendaViewModel.Filter()
        return MaterialDialog(requireContext()).listItemsSingleChoice(
            items = ListType.entries.map { getString(it.titleRes) },
            initialSelection = filter.listType.ordinal
        ) { _, index, _ -> viewModel.setFilter(filter.copy(listType = ListType.entries[index])) }
    }
}
