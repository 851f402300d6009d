package extensions

import android.view.View
import androidx.core.view.updatePadding

fun View.setPaddingBottom(px: Int) = updatePadding(bottom = px)

fun View.setPaddingLeft(px: Int) = updatePadding(left = px)

fun View.setPaddingRight(px: Int) = updatePadding(right = px)
