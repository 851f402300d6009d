package solmetia

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog

class SolmeTiaDialog(context: Context, theme: Int) : BottomSheetDialog(context, theme) {
    /**
     * Left empty so the base dialog's own back handling does not dismiss the sheet.
     */
    override fun onBackPressed() {
        /* no-op */
    }
}
