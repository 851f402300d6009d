package app.sheets

import android.content.Context
import android.widget.Toast
import androidx.core.content.edit
import com.google.android.material.textfield.TextInputEditText
import zalbevik.android.gradehelper.R
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog
import preferences.PreferencesHelper

/**
 * Bottom-sheet-hosted dialog that lets the user cap the absence and delay
 * counters on the attendance screen. Persists values via
 * [PreferencesHelper] under `maxAbs` and `maxDelays`.
 */
object AttendanceLimitDialog {

    /** Builds the dialog. [onLimitsSaved] runs after the limits are saved. */
    fun createAttendanceLimitDialog(
        context: Context,
        behavior: DialogBehavior,
        onLimitsSaved: (() -> Unit)?
    ): MaterialDialog {
        val dialog = MaterialDialog(context, behavior)
        with(dialog) {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            customView(R.layout.dialog_attendance_set_limit, scrollable = true)
            // Buttons do not close the dialog by themselves. Each handler dismisses it explicitly,
            // so invalid input can keep it open.
            noAutoDismiss()

            title(R.string.attendance_dialog_set_limits_title)

            negativeButton(R.string.label_cancel) { dismissDialog(it) }
            positiveButton(R.string.label_set) { saveLimits(context, onLimitsSaved, it) }

            getCustomView().apply {
                val prefs = PreferencesHelper.getPreferences(context)
                // Both limits default to 14 until the user sets their own.
                val maxAbs = prefs.getInt("maxAbs", 14)
                val maxDelays = prefs.getInt("maxDelays", 14)
                findViewById<TextInputEditText>(R.id.etAbsences).setText(
                    String.format("%d", maxAbs))
                findViewById<TextInputEditText>(R.id.etDelays).setText(
                    String.format("%d", maxDelays))
            }
        }

        return dialog
    }

    /**
     * Persists the new limits in `SharedPreferences`, dismisses the dialog,
     * and notifies the caller via [onLimitsSaved]. A toast surfaces when the
     * inputs can't be parsed.
     */
    private fun saveLimits(context: Context, onLimitsSaved: (() -> Unit)?, dialog: MaterialDialog) {
        val etAbsences = dialog.findViewById<TextInputEditText>(R.id.etAbsences)
        val etDelays = dialog.findViewById<TextInputEditText>(R.id.etDelays)

        val absLimit: Int
        val delayLimit: Int
        try {
            // toInt throws on empty text, non-digits or values outside the Int range. Negative
            // numbers are accepted.
            absLimit = etAbsences.text.toString().toInt()
            delayLimit = etDelays.text.toString().toInt()
        } catch (e: Exception) {
            // Bad input shouldn't crash the sheet — give the user a hint and
            // let them try again.
            Toast.makeText(context, R.string.message_error, Toast.LENGTH_SHORT).show()
            // Nothing is saved and the dialog stays open for another try.
            return
        }

        val prefs = PreferencesHelper.getPreferences(context)
        // Both limits are written in one edit, so they are saved together or not at all.
        prefs.edit {
            putInt("maxAbs", absLimit)
            putInt("maxDelays", delayLimit)
        }

        // The dialog is dismissed before the callback runs. A null callback is skipped.
        dialog.dismiss()

        onLimitsSaved?.invoke()
    }

    private fun dismissDialog(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
