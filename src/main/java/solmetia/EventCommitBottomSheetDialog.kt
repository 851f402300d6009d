package solmetia

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

class EventCommitBottomSheetDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
    /**
     * Hands the back key to the dispatcher, whose callback (registered by EventCommitBottomSheetDialogFragment) keeps
     * the sheet open until the editor agrees to close.
     */
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }
}
