/*
 * Shows a lesson occurrence in a full-height bottom sheet whose data lives in a view model shared
 * with the host activity. Callers push data in through refreshData and showOccurrence, and other
 * screens steer the sheet by posting fragment results on the activity's fragment manager: one key
 * dismisses it, one animates the content height, one hides or shows the FAB. Tapping the FAB posts
 * the current occurrence back under an add request key. A window insets listener keeps the FAB
 * above the system bars.
 */
package solmetia

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import binding.LessonOccurrenceBottomSheetBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.utilities.MyApplication
import app.sheets.BaseBottomSheetFragment
import uiutils.Dimensions
import utils.updateBottomMargin
import viewmodels.LessonOccurrenceViewModel
import viewmodels.LessonOccurrenceViewModelFactory

class LessonOccurrenceBottomSheetFragment : BaseBottomSheetFragment() {
    private var _binding: LessonOccurrenceBottomSheetBinding? = null
    /**
     * Throws if read before onCreateView has inflated the layout.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity, so other fragments of the same activity get the same instance; the
     * factory runs only on first access and needs an attached activity whose application is
     * MyApplication.
     */
    private val viewModel: LessonOccurrenceViewModel by activityViewModels {
        val application = requireActivity().application
        val lessonRepository = (activity?.application as MyApplication).lessonRepository
        val occurrenceRepository = (activity?.application as MyApplication).occurrenceRepository
        val gradeRepository = (activity?.application as MyApplication).gradeRepository
        LessonOccurrenceViewModelFactory(
            application,
            lessonRepository,
            occurrenceRepository,
            gradeRepository
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = LessonOccurrenceBottomSheetBinding.inflate(inflater, container, false)

        binding.root.setOnClickListener { onRootClick(it) }

        binding.fab.setOnClickListener { onFabClick(it) }

        // Results must be posted on the activity's supportFragmentManager to reach these
        // listeners; tying them to viewLifecycleOwner drops them when the view is destroyed.
        activity?.supportFragmentManager?.setFragmentResultListener(
            "dialog_dismiss_key",
            viewLifecycleOwner
        ) { requestKey, bundle -> onDialogDismissed(requestKey, bundle) }

        activity?.supportFragmentManager?.setFragmentResultListener(
            "LessonOccurrenceBottomSheetFragment_set_height",
            viewLifecycleOwner
        ) { requestKey, bundle -> onHeightResult(requestKey, bundle) }

        activity?.supportFragmentManager?.setFragmentResultListener(
            "LessonOccurrenceBottomSheetFragment_hide_fab",
            viewLifecycleOwner
        ) { requestKey, bundle -> onFabVisibilityResult(requestKey, bundle) }

        // The layout's original margin is captured once so each inset pass sets margin plus inset
        // instead of adding to the last result, e.g. 16px plus a 48px bar gives 64px every time.
        val fabLp = binding.fab.layoutParams as? ViewGroup.MarginLayoutParams
        val fabMargin = fabLp?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(binding.fab) { v, windowInsets ->
            applyBottomInset(fabMargin, v, windowInsets)
        }

        return binding.root
    }

    fun refreshData() {
        // Waits until the lifecycle is at least CREATED, so callers may invoke this before the
        // sheet is shown.
        lifecycleScope.launchWhenCreated {
            viewModel.refresh()
        }
    }

    fun showOccurrence(occurrence: LessonOccurrence) {
        lifecycleScope.launchWhenCreated {
            viewModel.setOccurrence(occurrence)
        }
    }

    override fun onStart() {
        super.onStart()

        // Stretch the sheet to full height with a transparent background and open it expanded
        dialog?.let {
            val bottomSheet = it.findViewById<View>(R.id.design_bottom_sheet)
            bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            bottomSheet.setBackgroundColor(Color.TRANSPARENT)

            val behavior = BottomSheetBehavior.from(bottomSheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With collapsing skipped, dragging the expanded sheet down hides it directly.
            behavior.skipCollapsed = true
            view?.requestLayout()
        }
    }

    private fun animateHeight(startHeightInDp: Int) {
        // Before the first layout the height is 0, and the request is dropped rather than queued.
        if (binding.content.height == 0) return

        // Animates from the current measured height to the passed dp value, which is the end point
        // despite the parameter name: at density 2, 600px to 200dp runs 600 to 400px over 300ms.
        val valueAnimator = ValueAnimator.ofInt(
            binding.content.height,
            Dimensions.dpToPx(startHeightInDp)
        )

        valueAnimator.apply {
            duration = 300
            // Qualified so it picks the shared companion instance instead of the animator's own
            // interpolator property inside apply.
            interpolator = Companion.interpolator
            addUpdateListener {
                val params = binding.content.layoutParams as? ConstraintLayout.LayoutParams
                params?.apply {
                    matchConstraintMaxHeight = animatedValue as Int
                }
                // Reassigning the params on each frame makes the content re-layout with the new
                // maximum height.
                binding.content.layoutParams = params
            }
            start()
        }
    }

    private fun onRootClick(view: View) {
        dismiss()
    }

    private fun onFabClick(view: View) {
        val bundle = bundleOf(
            "occurrence" to viewModel.getOccurrence()
        )
        activity?.supportFragmentManager?.setFragmentResult(
            "add_occurrence_request_key",
            bundle
        )
    }

    private fun onDialogDismissed(requestKey: String, bundle: Bundle) {
        dismiss()
    }

    private fun onHeightResult(requestKey: String, bundle: Bundle) {
        // Bundles without the key are ignored, leaving the height unchanged.
        if (bundle.containsKey("height_in_dp")) {
            animateHeight(bundle.getInt("height_in_dp"))
        }
    }

    private fun onFabVisibilityResult(requestKey: String, bundle: Bundle) {
        if (bundle.containsKey("is_hidden")) {
            val isHidden = bundle.getBoolean("is_hidden")
            // GONE, unlike INVISIBLE, also frees the FAB's layout space.
            binding.fab.visibility = when {
                isHidden -> View.GONE
                else -> View.VISIBLE
            }
        }
    }

    private fun applyBottomInset(
        fabMargin: Int,
        v: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val params = v.layoutParams as? ConstraintLayout.LayoutParams
        params?.updateBottomMargin(fabMargin + systemInsets.bottom)
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    companion object {
        /**
         * Created once on first use and shared by every instance of this fragment.
         */
        private val interpolator by lazy {
            DecelerateInterpolator(0.5f)
        }
    }
}
