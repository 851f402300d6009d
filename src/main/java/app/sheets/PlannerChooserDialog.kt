package app.sheets

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.cardview.widget.CardView
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.settings.PlannersActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import attrs.ThemeAttrUtils

/**
 * Wraps a MaterialDialog that is built once in the constructor. Its only action is a create card
 * that dismisses the dialog and opens PlannersActivity, so callers just construct the class and
 * call show().
 */
class PlannerChooserDialog(context: Context) {
    private val dialog: MaterialDialog = MaterialDialog(context).apply {
        customView(
            viewRes = R.layout.dialog_planner_chooser_empty_state,
            scrollable = true
        )
        cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        getCustomView().apply {
            visibility = View.VISIBLE

            findViewById<CardView>(R.id.btn_create).let { btn ->
                val colorPrimary = ThemeAttrUtils.getColorFromAttr(context, R.attr.colorPrimary)
                // An alpha of 25 out of 255 gives the card a faint tint that keeps the hue of the
                // theme's primary color.
                btn.setCardBackgroundColor(
                    Color.argb(
                        25, Color.red(colorPrimary),
                        Color.green(colorPrimary),
                        Color.blue(colorPrimary)
                    )
                )
                btn.setOnClickListener { openPlannersScreen(context, it) }
            }
        }
    }

    private fun openPlannersScreen(context: Context, view: View) {
        // Dismissing first means the dialog is no longer showing when the user comes back from the
        // planners screen.
        dialog.dismiss()
        val intent = Intent(context, PlannersActivity::class.java)
        context.startActivity(intent)
    }

    fun show() {
        dialog.show()
    }
}
