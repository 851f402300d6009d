/*
 * Shows the planner's subjects for one term as a list, with a term spinner, an empty state and,
 * where the layout has one, a detail pane. The planner from the activity-scoped PlannerViewModel
 * is pushed into the fragment-scoped SubjectsViewModel, which publishes the terms, the selected
 * term id and the subject data that observers feed into the spinner and SubjectListAdapter. List
 * clicks either open the subject in the shared SubjectViewModel or start SubjectActivity, and can
 * also open notes or ask to delete. The adapters are built in onCreate before onCreateView
 * attaches them, and the view binding exists only between onCreateView and onDestroyView.
 */
package zalbevik.android.gradehelper

import adapter.SubjectListAdapter
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import binding.FragmentSubjectsBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import dialogs.DialogFactory
import java.io.Serializable
import java.time.LocalDate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.launch
import entity.openPlannerEntity
import preferences.PreferencesHelper
import utils.ThemeUtils
import extensions.animateBackgroundColor
import extensions.setMarginStart
import extensions.setPaddingBottom
import extensions.setPaddingLeft
import extensions.setPaddingRight
import extensions.setPaddingTop
import extensions.updateSystemBars
import util.combine2
import attrs.ThemeAttrUtils
import app.quarotro.PlannerViewModel
import app.quarotro.PlannerViewModelFactory
import viewmodel.SubjectViewModel
import viewmodel.SubjectViewModelFactory
import viewmodel.SubjectsData
import viewmodel.SubjectsViewModel
import viewmodel.SubjectsViewModelFactory
import adapters.TermSpinnerAdapter

class SubjectsFragment : BaseFragment() {
    private var _binding: FragmentSubjectsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so coroutines and callbacks that
     * touch it must run while the view exists.
     */
    private val binding get() = _binding!!

    private lateinit var listAdapter: SubjectListAdapter
    private lateinit var spinnerAdapter: TermSpinnerAdapter

    /**
     * Read once from the arguments in onCreate; when true, margins and insets for the rail or
     * drawer are skipped and subjects always open in SubjectActivity.
     */
    private var forceCompactUi: Boolean = false

    /**
     * Scoped to the activity, so every fragment of that activity shares the same planner instance.
     */
    private val plannerViewModel: PlannerViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        PlannerViewModelFactory(
            app,
            app.plannerRepository,
            app.eventRepository,
            app.timetableRepository,
            app.subjectRepository,
            app.lessonRepository,
            app.teacherRepository
        )
    }

    /**
     * Also activity-scoped, so the selected subject survives this fragment's view and is shared
     * with the detail pane.
     */
    private val subjectViewModel: SubjectViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        SubjectViewModelFactory(
            app,
            app.plannerRepository,
            app.gradeRepository,
            app.subjectRepository,
            app.termRepository,
            app.eventRepository,
            app.teacherRepository,
            app.lessonRepository
        )
    }

    /**
     * Fragment-scoped: term selection and subject data are owned by this fragment alone.
     */
    private val subjectsViewModel: SubjectsViewModel by viewModels {
        val app = requireActivity().application as MyApplication
        SubjectsViewModelFactory(
            app,
            app.subjectRepository,
            app.termRepository,
            app.gradeRepository,
            app.teacherRepository,
            app.lessonRepository
        )
    }

    // Set on touch so that only selections made by the user change the term
    private var spinnerTouched = false

    private val spinnerListener = object : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}

        // A programmatic setSelection from onTermIdChanged leaves the flag false, so it is ignored
        // here and does not call back into selectTerm in a loop.
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (spinnerTouched) {
                // Cleared at once, so only the first selection after a touch is treated as the
                // user's.
                spinnerTouched = false
                // A null result means the position has no term id, and the current term is kept.
                val termId = spinnerAdapter.getTermId(position)
                if (termId != null) {
                    subjectsViewModel.selectTerm(termId)
                }
            }
        }
    }

    /**
     * Null until a term has been chosen, either by the user or by onTermsChanged.
     */
    val selectedTermId: Long?
        get() = subjectsViewModel.termId.value

    private val surface4Color: Int
        get() = SurfaceColors.SURFACE_4.getColor(requireContext())

    /**
     * Night mode uses the lower surface level for the page and the higher one for list items; day
     * mode swaps them, as listColor shows.
     */
    private val backgroundColor: Int
        get() = if (context != null && ThemeUtils.isNightMode(requireContext())) {
            SurfaceColors.SURFACE_0.getColor(requireContext())
        } else {
            SurfaceColors.SURFACE_1.getColor(requireContext())
        }

    private val listColor: Int
        get() = if (context != null && ThemeUtils.isNightMode(requireContext())) {
            SurfaceColors.SURFACE_1.getColor(requireContext())
        } else {
            SurfaceColors.SURFACE_0.getColor(requireContext())
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Comparing with true turns a missing arguments bundle into false.
        forceCompactUi = arguments?.getBoolean("arg_force_compact_ui", false) == true

        // Each adapter callback receives only the subject id and routes it to one of the private
        // handlers further down.
        listAdapter = SubjectListAdapter(requireContext()).apply {
            setOnSubjectClickListener { id -> openSubject(id) }
            setOnActionListener { action -> (activity as? MainActivity)?.handleAction(action) }
            setOnNotesClickListener { id -> openEntityNotes(id) }
            setOnDeleteClickListener { id -> showDeleteSubjectDialog(id) }
        }
        spinnerAdapter = TermSpinnerAdapter(requireContext(), true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSubjectsBinding.inflate(inflater, container, false)
        val root = binding.root

        // If both conditions hold, the drawer width is applied second and replaces the rail width.
        if (isNavigationRailVisible && !forceCompactUi) {
            root.setMarginStart(resources.getDimensionPixelSize(R.dimen.navigation_rail_width))
        }
        if (isDrawerExpanded && !forceCompactUi) {
            root.setMarginStart(resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width))
        }

        // Hidden first; it is shown again only if plannerViewModel.loadPlanner() returns null, or later
        // by updateEmptyState when the list is empty.
        binding.emptyState.root.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            if (plannerViewModel.loadPlanner() == null) {
                binding.emptyState.root.visibility = View.VISIBLE
            }
        }
        binding.emptyState.title.setText(R.string.subjects_fragment_no_subjects)
        binding.emptyState.subtitle.setText(R.string.subjects_empty_subtitle)

        root.setBackgroundColor(backgroundColor)
        binding.recyclerView.setBackgroundColor(backgroundColor)
        binding.roundedContainer?.setBackgroundColor(surface4Color)
        binding.card?.setCardBackgroundColor(surface4Color)

        listAdapter.setItemBackgroundColor(listColor)
        listAdapter.setHighlightColor(ThemeAttrUtils.getColorFromAttr(root.context, R.attr.colorPrimaryContainer))
        // Fades from transparent at the top to the page colour at the bottom.
        binding.gradientView?.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, backgroundColor)
        )

        Glide.with(root.context)
            .load(R.drawable.ic_set_error_state_06)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(binding.emptyState.image)

        // Registered before the adapter is attached, so every later count change updates the empty
        // state.
        listAdapter.setOnItemCountChangedListener(this::updateEmptyState)
        binding.recyclerView.adapter = listAdapter
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())

        if (!isExpandedLayout) {
            binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Only vertical movement changes the colour: an offset of 0 (list at the top)
                    // gives the page colour, while an offset of 120 gives the surface-4 colour.
                    if (dy != 0) {
                        val offset = recyclerView.computeVerticalScrollOffset()
                        val color = if (offset == 0) backgroundColor else surface4Color
                        root.animateBackgroundColor(color)
                    }
                }
            })
        }

        binding.spinner.adapter = spinnerAdapter
        binding.spinner.onItemSelectedListener = spinnerListener
        // Returning false lets the spinner still handle the touch and open; the flag only marks
        // the next selection as coming from the user.
        binding.spinner.setOnTouchListener { _, _ ->
            spinnerTouched = true
            false
        }

        // Captured once, before any insets arrive, so that applyInsets always adds to the original
        // values rather than to values it set earlier.
        val initialPaddingTop = binding.root.paddingTop
        val initialPaddingBottomList = binding.recyclerView.paddingBottom
        val initialPaddingStartSpinner = binding.headerLayout?.paddingLeft ?: 0
        val initialPaddingEndSpinner = binding.headerLayout?.paddingRight ?: 0
        val initialBottomMarginFab = (binding.card?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0

        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            applyInsets(
                initialPaddingTop,
                initialPaddingBottomList,
                initialPaddingStartSpinner,
                initialPaddingEndSpinner,
                initialBottomMarginFab,
                v,
                insets
            )
        }

        // Called last, so that the adapters, spinner listener and binding are all in place before
        // the first LiveData values arrive.
        observeViewModels()
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding; the fragment and its adapters can outlive the view.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        activity?.let { updateSystemBars(it, true, surface4Color) }
    }

    private fun observeViewModels() {
        // Every planner change is passed down, and SubjectsViewModel derives terms and subject
        // data from it.
        plannerViewModel.planner.observe(viewLifecycleOwner) { planner ->
            subjectsViewModel.setPlanner(planner)
        }
        subjectViewModel.subject.observe(viewLifecycleOwner) { activeSubject ->
            binding.detailContainer?.visibility = if (activeSubject == null) View.GONE else View.VISIBLE
        }

        subjectsViewModel.terms.observe(viewLifecycleOwner) { terms -> onTermsChanged(terms) }
        subjectsViewModel.termId.observe(viewLifecycleOwner) { termId -> onTermIdChanged(termId) }

        // In compact mode the selected subject is ignored and null is passed in its place;
        // otherwise both sources are combined so that a change to either one resubmits the list.
        if (forceCompactUi) {
            subjectsViewModel.subjectsState.observe(viewLifecycleOwner) { subjectsData ->
                updateList(subjectsData, null)
            }
        } else {
            combine2(
                subjectsViewModel.subjectsState,
                subjectViewModel.selectedSubjectId
            ) { subjectsData, selectedSubjectId ->
                subjectsData to selectedSubjectId
            }.observe(viewLifecycleOwner) { pair ->
                updateList(pair.first, pair.second)
            }
        }
    }

    private fun onTermsChanged(terms: List<Term>) {
        // Sorted by id, so spinner positions stay the same whatever order the terms arrive in.
        spinnerAdapter.setTerms(terms.sortedWith(Comparator { t1, t2 -> compareValues(t1.id, t2.id) }))
        // A term is chosen automatically only when none is selected and at least one term exists.
        // If the preference is off, or no term matches today's date, selectTerm receives null.
        if (subjectsViewModel.termId.value == null && terms.isNotEmpty()) {
            val autoTermChoice = PreferencesHelper.getPreferences(requireContext())
                .getBoolean("pref_auto_term", true)
            val selectedTerm = if (autoTermChoice) Term.findByDate(terms, LocalDate.now()) else null
            subjectsViewModel.selectTerm(selectedTerm?.id)
        }
    }

    private fun onTermIdChanged(termId: Long?) {
        if (termId != null) {
            // Sets the spinner to the position of the given term id; because spinnerTouched is not
            // set, spinnerListener ignores this change.
            val position = spinnerAdapter.getPosition(termId)
            binding.spinner.setSelection(position)
        }
    }

    private fun updateList(data: SubjectsData?, selectedSubjectId: String?) {
        // Nothing is submitted until SubjectsViewModel has produced data, so the adapter keeps its
        // previous content.
        if (data != null) {
            // The fourth argument is the selected subject id in the two-pane case and null in
            // compact mode.
            listAdapter.submitData(
                data.planner,
                data.subjects,
                data.termId,
                selectedSubjectId
            )
        }
    }

    private fun updateEmptyState(count: Int) {
        binding.emptyState.root.visibility = if (count > 0) View.GONE else View.VISIBLE
    }

    private fun openSubject(subjectId: String) {
        // The in-place detail pane is used only when the layout has a detail container and compact
        // mode is off.
        if (binding.detailContainer != null && !forceCompactUi) {
            subjectViewModel.open(subjectId)
        } else {
            val intent = android.content.Intent(activity, SubjectActivity::class.java).apply {
                putExtra("key_subject", subjectId)
                // The term id is passed as a nullable Serializable, so a missing term is sent as
                // null.
                putExtra("key_term", subjectsViewModel.termId.value as Serializable?)
            }
            startActivity(intent)
        }
    }

    private fun openEntityNotes(subjectId: String) {
        // Opens notes for this subject, passed as entity type 2.
        openPlannerEntity(this, bundleOf(
            "entity_id" to subjectId,
            "entity_type" to 2
        ))
    }

    private fun showDeleteSubjectDialog(subjectId: String) {
        DialogFactory.create(
            requireContext(),
            R.drawable.ic_delete_outline,
            R.string.subjects_dialog_delete_subject,
            R.string.subjects_dialog_delete_subject_details,
            R.string.label_delete,
            onPositiveButtonClick = { _ ->
                lifecycleScope.launch {
                    // Runs when the user confirms; a false result shows a short error toast, and
                    // the list is otherwise left to refresh through the observers.
                    val success = subjectsViewModel.delete(subjectId)
                    if (!success) {
                        Toast.makeText(requireContext(), R.string.message_error, Toast.LENGTH_SHORT).show()
                    }
                }
            },
            negativeButtonTextRes = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    /**
     * Recomputes paddings and the card margin from the values captured in onCreateView. For
     * example, an initial top padding of 16 and an inset of 24 give 40 on every pass, never 64 on
     * a second pass.
     */
    private fun applyInsets(
        initialPaddingTop: Int,
        initialPaddingBottomList: Int,
        initialPaddingStartSpinner: Int,
        initialPaddingEndSpinner: Int,
        initialBottomMarginFab: Int,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val systemBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
        val systemBarBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        val cutoutInsetStart = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
        val cutoutInsetEnd = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right
        // When nested inside a GradesFragment, the paddings are left unchanged and only the card
        // margin below is adjusted.
        if (parentFragment !is GradesFragment) {
            v.setPaddingTop(initialPaddingTop + systemBarInset)
            // The list's side paddings take the inset values as they are, while the header adds
            // them to its own initial paddings.
            binding.recyclerView.setPaddingLeft(cutoutInsetStart)
            binding.recyclerView.setPaddingRight(cutoutInsetEnd)
            binding.recyclerView.setPaddingBottom(initialPaddingBottomList + systemBarBottom)
            binding.roundedContainer?.let { it.setPaddingBottom(systemBarBottom) }
            binding.headerLayout?.let {
                it.setPaddingLeft(initialPaddingStartSpinner + cutoutInsetStart)
                it.setPaddingRight(initialPaddingEndSpinner + cutoutInsetEnd)
            }
        }
        (binding.card?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // An initial margin of 16 with a bottom value of 48 gives 64, and the same result is
            // kept across repeated passes.
            it.bottomMargin = initialBottomMarginFab + systemBarBottom
        }
        // The insets are returned unchanged.
        return insets
    }
}
