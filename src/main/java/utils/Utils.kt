package utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

/** The text with its first letter in upper case. */
fun String.capitalizeFirst(): String = replaceFirstChar { it.titlecase() }

/** Hides the soft keyboard from the fragment's window. */
fun Fragment.hideKeyboard() {
    val token = view?.windowToken ?: activity?.currentFocus?.windowToken ?: return
    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(token, 0)
}

/** Lays a ripple of [color] over the view's background. */
fun View.setRippleColor(color: Int) {
    background = RippleDrawable(ColorStateList.valueOf(color), background, ColorDrawable(Color.WHITE))
}

fun ConstraintLayout.LayoutParams.updateBottomMargin(px: Int) {
    bottomMargin = px
}
