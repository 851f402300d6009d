package dialogs

import android.app.Dialog
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object DialogFactory {
    /** A confirmation dialog; the positive button hands the dialog to [onPositiveButtonClick]. */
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
}
