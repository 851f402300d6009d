/*
 * Shows a multi-choice dialog that lists terms by their localized display name and pre-checks the
 * existing terms. The chosen Term objects are passed to the callback.
 */
package app.sheets

import android.content.Context
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Multi-select term picker.
 */
object TermPickerSheet {

    /**
     * Builds the picker. [existingTerms] seeds the selection state; the
     * callback receives the user's selection.
     */
    fun createTermPicker(
        context: Context,
        behavior: DialogBehavior,
        allTerms: List<Term>,
        existingTerms: List<Term>?,
        callback: (Collection<Term>) -> Unit
    ): MaterialDialog {
        val terms = ArrayList(allTerms)
        // Existing terms are found with indexOf, so they match only by equals, not by id.
        // Unmatched terms give -1 and are filtered out, and a null existingTerms leaves nothing
        // checked. Example: allTerms [T1, T2] with existing [T2] gives [1].
        val checkedItems = existingTerms?.map { terms.indexOf(it) }?.filter { it != -1 }
            ?.toCollection(ArrayList()) ?: ArrayList()

        val dialog = MaterialDialog(context, behavior)
        with(dialog) {
            title(text = context.getString(R.string.dialog_choose_terms))
            positiveButton(R.string.label_select)
            negativeButton(R.string.label_cancel)

            // Labels are built in the same order as terms, so index i in the list and in the
            // selection both refer to terms[i].
            val termDescriptions = terms.map { it.getDisplayName(context, MyApplication.getLocale(context)) }

            listItemsMultiChoice(
                items = termDescriptions,
                initialSelection = checkedItems.toIntArray(),
                allowEmptySelection = true,
                selection = { _, which, _ ->
                    callback(which.map { terms[it] })
                }
            )

            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        }

        return dialog
    }

}
