package zalbevik.android.gradehelper.presentation.commit.fragment

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import zalbevik.android.gradehelper.R

/** Base of the edit screens CommitActivity hosts. */
open class BaseCommitFragment : Fragment() {

    /**
     * Lets the user pick a colour of the palette, [color] checked if it is one, and posts the pick
     * as "color_key" {"color"} on the activity's fragment manager.
     */
    fun showColorPicker(color: Int?) {
        MaterialAlertDialogBuilder(requireContext())
            .setSingleChoiceItems(R.array.color_names, PALETTE.indexOf(color ?: 0)) { dialog, which ->
                activity?.supportFragmentManager?.setFragmentResult("color_key", bundleOf("color" to PALETTE[which]))
                dialog.dismiss()
            }
            .show()
    }

    companion object {
        // Same order as R.array.color_names.
        private val PALETTE = listOf(
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3, 0xFF009688,
            0xFF4CAF50, 0xFFFFC107, 0xFFFF9800, 0xFF795548, 0xFF607D8B
        ).map { it.toInt() }
    }
}
