/*
 * Shows the name and members of one shared timetable and keeps them live. The repository's
 * timetable flow is combined with the stored users, and each emission rewrites the title and the
 * member text. The id must be set through setTimetableId before the dialog is created, or
 * requireArguments throws.
 */
package sheets

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication

/** Name and members of a shared timetable (its id on the server, which is also its remote id). */
class InfoDialogFragment : DialogFragment() {

    fun setTimetableId(id: String) {
        // Kept in the arguments, so it survives recreation.
        arguments = bundleOf(TIMETABLE_ID to id)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = requireActivity().application as MyApplication
        val text = TextView(requireContext()).apply { setPadding(64, 24, 64, 0) }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.collaborative_timetable_info)
            .setView(text)
            .setPositiveButton(R.string.label_close, null)
            .create()
        val timetable = app.collaborativeTimetableRepository.getTimetableFlow(requireArguments().getString(TIMETABLE_ID)!!)
        lifecycleScope.launch {
            // Starting with an empty list lets combine emit before the users arrive, and the
            // members show as raw uids until then.
            combine(timetable, app.userRepository.users.onStart { emit(emptyList()) }) { t, users ->
                dialog.setTitle(t?.name)
                // Each uid shows the display name, else the email, else the uid. A missing
                // timetable gives empty text.
                text.text = t?.memberUids.orEmpty().joinToString("\n") { uid ->
                    users.firstOrNull { it.uid == uid }?.run { displayName ?: email } ?: uid
                }
            }.collect {}
        }
        return dialog
    }

    private companion object {
        const val TIMETABLE_ID = "timetable_id"
    }
}
