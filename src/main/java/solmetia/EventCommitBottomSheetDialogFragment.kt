/*
 * Shows a full-height bottom sheet that hosts CalendarFragment as a child and surrounds it with a
 * toolbar, a commit button and a bottom bar of delete, archive and share actions. It talks to the
 * rest of the screen only through the activity's fragment result API: taps publish results under
 * string keys, and listeners registered while the dialog is built react to keys other components
 * publish. Closing goes through requestDismiss, whether it comes from the toolbar, the back key
 * through the dialog's dispatcher callback, or CommitActivity's back signal. The binding exists
 * from onCreateDialog until onDestroyView, and getBinding throws outside that window.
 */
package solmetia

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.commit
import androidx.fragment.app.replace
import androidx.lifecycle.lifecycleScope
import binding.CommitBinding
import calendar.CalendarFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.BillingHost
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication
import kotlinx.coroutines.launch
import app.sheets.PlannerChooserDialog
import utils.ThemeUtils
import utils.ViewInsetUtils
import uiutils.Dimensions
import extensions.setPaddingBottom

class EventCommitBottomSheetDialogFragment : BottomSheetDialogFragment() {
    private var _binding: CommitBinding? = null

    /**
     * checkNotNull throws IllegalStateException when the binding is absent, so any result listener
     * that fires after onDestroyView would crash here.
     */
    private fun getBinding(): CommitBinding {
        return checkNotNull(_binding)
    }

    /**
     * Assigned at the end of onCreateDialog; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var behavior: BottomSheetBehavior<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate because onCreateDialog reads theme right afterwards.
        setStyle(STYLE_NORMAL, R.style.BottomDialogTransparentNavigationBarStyle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onStart() {
        super.onStart()
        // Narrow screens fill their whole width, while wider screens stop at 480dp.
        val width = minOf(
            resources.displayMetrics.widthPixels,
            Dimensions.dpToPx(480)
        )
        // The window exists only once the dialog is shown, so it is sized here, on every start,
        // with the height filling the screen.
        dialog?.window?.setLayout(width, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return EventCommitBottomSheetDialog(requireContext(), theme).apply {
            // Bound to the fragment's lifecycle and enabled from the start, so every back press
            // reaches requestDismiss while the fragment is alive.
            onBackPressedDispatcher.addCallback(this@EventCommitBottomSheetDialogFragment, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackPressedDismiss()
                }
            })

            // The layout is inflated here, not in onCreateView, and setupViews and
            // registerResultListeners below depend on it existing.
            _binding = CommitBinding.inflate(LayoutInflater.from(context))
            setContentView(getBinding().root)

            setupViews(savedInstanceState)
            registerResultListeners()

            // The root's parent is the sheet container only after setContentView, so this has to
            // follow it.
            this@EventCommitBottomSheetDialogFragment.behavior = BottomSheetBehavior.from(getBinding().root.parent as View)
            behavior.apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                isHideable = true
                // With fitToContents off, state expanded and dragging disabled, the sheet stays at
                // full height and can't be swiped away.
                setFitToContents(false)
                isDraggable = false
            }
        }
    }

    private fun setupViews(savedInstanceState: Bundle?) {
        ViewCompat.setOnApplyWindowInsetsListener(getBinding().cardBackground) { v, insets ->
            applyInsets(v, insets)
        }

        // On restore the child manager brings back the calendar itself; replacing it again would
        // throw away its restored state.
        if (savedInstanceState == null) {
            childFragmentManager.commit {
                setReorderingAllowed(true)
                // entityType is null when the fragment has no arguments and -1 when the key is
                // missing, and the child receives this fragment's entire arguments bundle as
                // extras.
                replace<CalendarFragment>(
                    R.id.fragment_container_view,
                    args = bundleOf(
                        "arg_entity_type" to entityType,
                        "arg_entity_extras" to (arguments ?: Bundle())
                    )
                )
            }
        }

        getBinding().layoutContent.bottomAppBar.apply {
            setBackgroundColor(getSheetBackgroundColor())
            // Delete, archive and share apply only to an existing entity, which is marked by an
            // "entity_id" argument.
            visibility = if (hasEntityId()) View.VISIBLE else View.GONE
        }
        getBinding().layoutContent.btnDelete.setOnClickListener(::onDeleteClick)
        getBinding().layoutContent.btnArchive.setOnClickListener(::onArchiveClick)
        getBinding().layoutContent.btnShare.setOnClickListener(::onShareClick)

        getBinding().layoutContent.toolbar.apply {
            title = ""
            setNavigationIcon(R.drawable.ic_close_toolbar)
            setNavigationOnClickListener(::onNavigationClick)
        }

        getBinding().layoutContent.btnCommit.apply {
            background = CommitActivity.createCommitButtonSelector(getBinding().root.context)
            setOnClickListener(::onCommitClick)
        }

        ViewInsetUtils.applyCardBackground(getBinding().cardBackground, getCardBackgroundColor())
    }

    private fun applyInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Example: with the keyboard open at 800px and a 48px navigation bar, the card gets
        // imeBottom 800 and the bar gets no bottom padding; with the keyboard closed, imeBottom is
        // 0 and the bar gets 48px.
        val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        val systemBarsBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom

        (getBinding().cardBackground.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            ViewInsetUtils.applyTopMargin(this, imeBottom)
            v.layoutParams = this
        }

        // Only apply space at the bottom of the bar while the keyboard takes no space
        val bottomSpace = if (imeBottom > 0) 0 else systemBarsBottom
        getBinding().layoutContent.bottomAppBar.setPaddingBottom(bottomSpace)

        // Consuming the insets stops the views inside the card from applying them a second time.
        return WindowInsetsCompat.CONSUMED
    }

    private fun onCommitClick(view: View) {
        // Sends action 1 when editing an existing entity and 0 when creating one.
        sendActionResult(hasEntityId())
    }

    private fun onDeleteClick(view: View) {
        activity?.supportFragmentManager?.setFragmentResult(
            "EventCommitBottomSheetDialogFragment_delete",
            bundleOf()
        )
    }

    private fun onArchiveClick(view: View) {
        activity?.supportFragmentManager?.setFragmentResult(
            "EventCommitBottomSheetDialogFragmentarchive",
            bundleOf()
        )
    }

    private fun onShareClick(view: View) {
        activity?.supportFragmentManager?.setFragmentResult(
            "EventCommitBottomSheetDialogFragment_share",
            bundleOf()
        )
    }

    private fun onNavigationClick(view: View) {
        requestDismiss()
    }

    private fun onBackPressedDismiss() {
        requestDismiss()
    }

    /**
     * The job runs in lifecycleScope, so it is cancelled if the fragment is destroyed before the
     * planner lookup returns.
     */
    private fun sendActionResult(result: Boolean) = lifecycleScope.launch {
        val repository = (requireContext().applicationContext as MyApplication).plannerRepository
        val planner = repository.getPlanner(repository.key)
        // A null planner opens the planner chooser and publishes no result.
        if (planner == null) {
            // Show planner chooser dialog if nothing is returned
            PlannerChooserDialog(requireContext()).show()
        } else {
            activity?.supportFragmentManager?.setFragmentResult(
                "action_key",
                bundleOf(
                    "action" to (if (result) 1 else 0),
                    "close_activity" to false
                )
            )
        }
    }

    /**
     * For entity types 4, 5 and 6 the sheet stays open and only asks for confirmation; dismiss
     * follows once "action_flow_positive_dismiss_user_confirmation" arrives. Every other value,
     * including -1 and null, dismisses at once.
     */
    private fun requestDismiss() {
        when (entityType) {
            4, 5, 6 -> {
                activity?.supportFragmentManager?.setFragmentResult(
                    "action_flow_start_dismiss_user_confirmation",
                    bundleOf()
                )
            }

            else -> dismiss()
        }
    }

    private fun getSheetBackgroundColor(): Int {
        // In night mode the bar uses SURFACE_5 and the card SURFACE_2; in day mode they use
        // SURFACE_2 and SURFACE_0, so the bar always stays a tone above the card.
        return if (context?.let { ThemeUtils.isNightMode(it) } == true) {
            SurfaceColors.SURFACE_5.getColor(requireContext())
        } else {
            SurfaceColors.SURFACE_2.getColor(requireContext())
        }
    }

    private fun getCardBackgroundColor(): Int {
        return if (context?.let { ThemeUtils.isNightMode(it) } == true) {
            SurfaceColors.SURFACE_2.getColor(requireContext())
        } else {
            SurfaceColors.SURFACE_0.getColor(requireContext())
        }
    }

    /**
     * Read fresh from the arguments on every access instead of being cached.
     */
    private val entityType: Int?
        get() = arguments?.getInt("entity_type", -1)

    private fun hasEntityId(): Boolean = arguments?.containsKey("entity_id") == true

    /**
     * Each listener is registered on the activity's manager with this fragment as lifecycle owner,
     * so it runs only while the fragment is started and is removed when it is destroyed.
     * Registering again under the same key replaces the earlier listener.
     */
    private fun registerResultListeners() {
        activity?.supportFragmentManager?.setFragmentResultListener(
            "hide_commit_button_key",
            this
        ) { _, _ ->
            getBinding().layoutContent.btnCommit.visibility = View.GONE
        }

        activity?.supportFragmentManager?.setFragmentResultListener(
            "show_commit_button_key",
            this
        ) { _, _ ->
            getBinding().layoutContent.btnCommit.visibility = View.VISIBLE
        }

        activity?.supportFragmentManager?.setFragmentResultListener(
            "CommitActivity:ACTION_BACK_BUTTON_PRESSED",
            this
        ) { _, _ ->
            requestDismiss()
        }

        activity?.supportFragmentManager?.setFragmentResultListener(
            "action_flow_positive_dismiss_user_confirmation",
            this
        ) { _, _ ->
            dismiss()
        }

        activity?.supportFragmentManager?.setFragmentResultListener(
            "show_billing_dialog_key",
            this
        ) { _, _ -> (activity as? BillingHost)?.showBillingDialog() }

        activity?.supportFragmentManager?.setFragmentResultListener(
            "EventCommitBottomSheetDialogFragment_update_archived_state",
            this
        ) { _, bundle ->
            val isArchived = bundle.getBoolean("is_archived", false)
            getBinding().layoutContent.btnArchive.setImageResource(if (isArchived) R.drawable.ic_archive_off_outline else R.drawable.ic_archive_outline)
        }
    }

    companion object
}
