package dialogs

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object DialogFactory {
    /** A confirmation dialog: the positive button runs [onPositiveButtonClick], the negative one closes it. */
    fun create(
        context: Context,
        @DrawableRes drawableRes: Int,
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        @StringRes positiveButtonTextRes: Int,
        onPositiveButtonClick: (Dialog) -> Unit,
        @StringRes negativeButtonTextRes: Int,
        cancelable: Boolean
    ): Dialog = MaterialAlertDialogBuilder(context)
        .setIcon(drawableRes)
        .setTitle(titleRes)
        .setMessage(messageRes)
        .setPositiveButton(positiveButtonTextRes) { dialog, _ -> onPositiveButtonClick(dialog as Dialog) }
        .setNegativeButton(negativeButtonTextRes, null)
        .setCancelable(cancelable)
        .create()

    /** A dialog that cannot be cancelled, with [messageRes] above an endless progress bar. */
    fun createProgressDialog(context: Context, @StringRes messageRes: Int): Dialog = MaterialAlertDialogBuilder(context)
        .setMessage(messageRes)
        .setView(ProgressBar(context).apply { isIndeterminate = true })
        .setCancelable(false)
        .create()
}
