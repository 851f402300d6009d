package app.sheets

import android.content.Context
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectsFragment
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

/**
 * Factory for creating sort selection dialogs.
 */
object SortDialogFactory {
    /**
     * Creates a sort selection dialog with the given callback.
     */
    fun createSortDialog(
            context: Context,
            dialogBehavior: DialogBehavior,
            onSortOptionSelected: (SubjectsFragment.SortOption) -> Unit
    ): MaterialDialog {
        return MaterialDialog(context, dialogBehavior).apply {
            title(R.string.marks_fragment_dialog_sort_sortby)
            negativeButton(R.string.label_cancel)
            positiveButton(R.string.marks_fragment_menu_sort)
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            // The first entry is always preselected, whatever sort is currently applied.
            listItemsSingleChoice(
                    R.array.grade_sort_array,
                    initialSelection = 0
            ) { dialog, index, _ -> handleSortSelection(onSortOptionSelected, dialog, index) }
        }
    }

    private fun handleSortSelection(
            onSortOptionSelected: (SubjectsFragment.SortOption) -> Unit,
            dialog: MaterialDialog,
            index: Int
    ) {
        // Indexes must follow the order of R.array.grade_sort_array. Any index outside 0 to 4 is
        // ignored and the callback is not called.
        when (index) {
            0 -> onSortOptionSelected(SubjectsFragment.SortOption.SUBJECT)
            1 -> onSortOptionSelected(SubjectsFragment.SortOption.RECENT)
            2 -> onSortOptionSelected(SubjectsFragment.SortOption.OLDER)
            3 -> onSortOptionSelected(SubjectsFragment.SortOption.HIGHER)
            4 -> onSortOptionSelected(SubjectsFragment.SortOption.LOWER)
        }
    }
}
