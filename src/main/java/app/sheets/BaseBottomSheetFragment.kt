package app.sheets

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import attrs.ThemeAttrUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import zalbevik.android.gradehelper.R
import com.google.android.material.elevation.SurfaceColors
import uiutils.Dimensions
import utils.ThemeUtils

/**
 * Base class for app-level bottom-sheet dialogs. Caps the sheet width and
 * exposes a few theme-aware colour helpers for subclasses.
 *
 * @param expandOnShow applied to the sheet behavior when the dialog shows
 * @param hideable     applied to the sheet behavior when the dialog shows
 * @param isFullScreen  makes the sheet fill the height, never collapsed
 */
open class BaseBottomSheetFragment(
    private val expandOnShow: Boolean = true,
    private val hideable: Boolean = false,
    private val isFullScreen: Boolean = false
) : BottomSheetDialogFragment() {

    /**
     * Applies the expand and hideable settings to the bottom sheet once the
     * dialog shows.
     */
    private fun configureBottomSheet(bottomSheetDialog: DialogInterface) {
        // The sheet view is looked up only after the dialog shows; if it is not found, neither
        // setting is applied.
        val bs = (bottomSheetDialog as BottomSheetDialog)
            .findViewById<View>(R.id.design_bottom_sheet) ?: return

        BottomSheetBehavior.from(bs).apply {
            if (expandOnShow) state = BottomSheetBehavior.STATE_EXPANDED
            isHideable = hideable
            if (isFullScreen) {
                bs.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                skipCollapsed = true
            }
        }
    }

    /**
     * Background colour for sheet content. Uses a translucent white overlay
     * when [ThemeUtils.isAmoledModeEnabled] holds, the first surface colour
     * otherwise.
     */
    protected fun getSheetBackgroundColor() = if (context?.let { ThemeUtils.isAmoledModeEnabled(it) } == true) {
        // The alpha is 0x10, or 16 of 255 (about 6%), over white.
        Color.parseColor("#10ffffff")
    } else {
        SurfaceColors.SURFACE_1.getColor(requireContext())
    }

    /** The outline stroke colour applied to bottom-sheet cards. */
    protected fun getSheetStrokeColor() = if (context?.let { ThemeUtils.isAmoledModeEnabled(it) } == true) {
        ThemeAttrUtils.getColorFromAttr(requireContext(), R.attr.colorOutline)
    } else {
        ThemeAttrUtils.getColorFromAttr(requireContext(), R.attr.colorSurfaceVariant)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before onCreateDialog, because the theme it sets is the one passed to
        // the BottomSheetDialog there.
        setStyle(STYLE_NORMAL, R.style.BottomDialogStyle)
    }

    override fun onStart() {
        super.onStart()

        // Cap the dialog width at 480dp.
        val width = if (resources.displayMetrics.widthPixels < Dimensions.dpToPx(480)) {
            resources.displayMetrics.widthPixels
        } else {
            Dimensions.dpToPx(480)
        }

        // The window exists only after the dialog is created, so it is null-checked here. The
        // height always fills the parent.
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // The sheet settings are applied on every show, not at creation, since the sheet view is
        // found through the shown dialog.
        dialog.setOnShowListener { configureBottomSheet(it) }
        return dialog
    }
}
