package app.sheets

import android.content.Context
import android.view.View
import android.widget.NumberPicker
import zalbevik.android.gradehelper.R
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView

/**
 * Factory for creating number picker dialogs.
 */
object NumberPickerDialogFactory {

    /**
     * Creates a MaterialDialog with a number picker for selecting a value.
     *
     * @param context Context for dialog creation
     * @param title Dialog title
     * @param initialValue Initial selected value
     * @param minValue Minimum picker value
     * @param maxValue Maximum picker value
     * @param onValueSelected Lambda called with selected value when user confirms
     * @return MaterialDialog ready to be shown
     */
    @JvmStatic
    fun createNumberPickerDialog(
            context: Context,
            title: String,
            initialValue: Int?,
            minValue: Int?,
            maxValue: Int?,
            onValueSelected: ((Int) -> Unit)?
    ): MaterialDialog {
        // No DialogBehavior is passed, so the dialog uses MaterialDialog's default.
        return MaterialDialog(context).apply {
            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
            title(text = title)
            negativeButton(R.string.label_cancel)
            // The value is read when Select is pressed. If the picker view is missing or is not a
            // NumberPicker, or the callback is null, nothing is reported.
            positiveButton(R.string.label_select) { dialog ->
                val picker = dialog.findViewById<View>(R.id.numberPicker) as? NumberPicker

                picker?.let { np -> onValueSelected?.invoke(np.value) }
            }
            customView(R.layout.dialog_number_picker)
            val customView = getCustomView()
            val picker = customView.findViewById<NumberPicker>(R.id.numberPicker)
            // A null bound falls back to a default range of 0 to 100.
            picker.minValue = minValue ?: 0
            picker.maxValue = maxValue ?: 100
            // The value is set after the range, otherwise it is clamped to the initial empty range
            initialValue?.let { picker.value = it }
            // Wrapping only takes effect when the range holds more values than the wheel displays,
            // so it is set after the range.
            picker.wrapSelectorWheel = true
        }
    }
}
