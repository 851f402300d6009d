package extensions

import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.ModalDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet

/** A bottom sheet on phones (or without an activity), a centred dialog from 600dp up. */
fun createDialogBehavior(activity: FragmentActivity?): DialogBehavior =
    if (activity == null || activity.resources.configuration.smallestScreenWidthDp < 600) {
        BottomSheet(LayoutMode.WRAP_CONTENT)
    } else {
        ModalDialog
    }
