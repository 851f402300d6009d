/*
 * Builds a single-choice sort dialog over the grade_sort_array entries and turns the chosen
 * position into a GradesFragment.SortOption that is passed to the caller's callback.
 */
package app.sheets

import android.content.Context
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.GradesFragment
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
            onSortOptionSelected: (GradesFragment.SortOption) -> Unit
    ): MaterialDialog {
        return MaterialDialog(context, dialogBehavior).apply {
            title(R.string.marks_fragment_dialog_sort_sortby)
            negativeButton(R.string.label_cancel)
            positiveButton(R.string.marks_fragment_menu_sort)
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            // The first entry starts selected. Because a positive button is set, material-dialogs
            // reports the choice when that button is pressed, not on each tap.
            listItemsSingleChoice(
                    R.array.grade_sort_array,
                    initialSelection = 0
            ) { dialog, index, _ -> handleSortSelection(onSortOptionSelected, dialog, index) }
        }
    }

    private fun handleSortSelection(
            onSortOptionSelected: (GradesFragment.SortOption) -> Unit,
            dialog: MaterialDialog,
            index: Int
    ) {
        // Positions must match the order of grade_sort_array, so index 2 yields OLDER. Any index
        // outside 0 to 4 is ignored and the callback is not called.
        when (index) {
            0 -> onSortOptionSelected(GradesFragment.SortOption.SUBJECT)
            1 -> onSortOptionSelected(GradesFragment.SortOption.RECENT)
            2 -> onSortOptionSelected(GradesFragment.SortOption.OLDER)
            3 -> onSortOptionSelected(GradesFragment.SortOption.HIGHER)
            4 -> onSortOptionSelected(GradesFragment.SortOption.LOWER)
        }
    }
}
