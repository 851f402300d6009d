package solmetia

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

class SolmeTiaDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
    /**
     * Hands the back key to the dispatcher, whose callback (registered by SolmeTiaFragment) keeps
     * the sheet open until the editor agrees to close.
     */
    override fun onBackPressed() {
        onBackPressedDispatcher.onBackPressed()
    }
}
