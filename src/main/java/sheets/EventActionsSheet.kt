package sheets

import android.app.Dialog
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.AgendaEvent

/** Lists what can be done with an agenda event and hands the chosen action to the callback. */
class EventActionsSheet : DialogFragment() {

    enum class Action(@StringRes val labelRes: Int) {
        EDIT(R.string.action_edit), DELETE(R.string.label_delete), SHARE(R.string.action_share),
        DONE(R.string.action_done), ARCHIVE(R.string.action_archive), ATTACHMENTS(R.string.action_attachments)
    }

    private var event: AgendaEvent? = null
    private var callback: ((AgendaEvent, Action) -> Unit)? = null

    fun setEvent(event: AgendaEvent) {
        this.event = event
    }

    fun setCallback(callback: (AgendaEvent, Action) -> Unit) {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The event and callback are not kept when the screen is recreated: the sheet then closes.
        val event = event ?: return super.onCreateDialog(savedInstanceState).also { dismissAllowingStateLoss() }
        return MaterialDialog(requireContext())
            .title(text = event.title)
            .listItems(items = Action.entries.map { getString(it.labelRes) }) { _, index, _ ->
                callback?.invoke(event, Action.entries[index])
            }
    }
}
