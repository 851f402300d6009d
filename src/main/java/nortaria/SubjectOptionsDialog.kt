/*
 * Builds a plain list dialog in which each row runs its paired callback when tapped.
 */
package nortaria

import android.app.Dialog
import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import zalbevik.android.gradehelper.R

/** The options of a subject: details (when [showDetails]), edit and delete. */
object SubjectOptionsDialog {
    fun dialog(
        context: Context,
        onDetailsClick: () -> Unit,
        onCommitsClick: () -> Unit,
        onDeleteClick: () -> Unit,
        showDetails: Boolean
    ): Dialog {
        // Labels and callbacks stay paired, so dropping the first pair when details are hidden
        // keeps the tapped index right: with showDetails false, index 0 runs edit.
        val options = listOf(R.string.label_details to onDetailsClick, R.string.label_edit to onCommitsClick, R.string.label_delete to onDeleteClick)
            .drop(if (showDetails) 0 else 1)
        return MaterialAlertDialogBuilder(context)
            .setItems(options.map { context.getString(it.first) }.toTypedArray()) { _, which -> options[which].second() }
            .create()
    }
}
