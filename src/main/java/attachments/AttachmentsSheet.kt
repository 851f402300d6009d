package attachments

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import viewmodel.AgendaViewModel
import zalbevik.android.gradehelper.R

/** The attachments of the agenda event with the id of argument "event_id"; a tap opens one. */
class AttachmentsSheet : DialogFragment() {
    private val viewModel: AgendaViewModel by activityViewModels()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val id = requireArguments().getString("event_id")
        val uris = viewModel.events.value?.firstOrNull { it?.id == id }?.attachments.orEmpty()
        val dialog = MaterialDialog(requireContext()).title(R.string.action_attachments)
        if (uris.isEmpty()) return dialog.message(R.string.attachments_empty)
        return dialog.listItems(items = uris) { _, index, _ ->
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uris[index])).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            runCatching { startActivity(intent) } // no app may open this kind of file
        }
    }
}
