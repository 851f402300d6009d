/*
 * Shows the planner's subjects with their grades for one term, with a term spinner, a sort menu,
 * an empty state and, where the layout has a subject_fragment container, a compact
 * SubjectsFragment hosted as a child. The planner from the activity-scoped PlannerViewModel is
 * pushed into the fragment-scoped SubjectListViewModel. That view model publishes the terms, the
 * selected term id and a UI state of subjects plus sort option, and observers feed these into
 * TermSpinnerAdapter and SubjectListAdapter. Header clicks show a GradeDetailFragment sheet, and
 * other subject clicks start SubjectActivity. The adapters are built in onCreate before
 * onCreateView attaches them, and the binding exists only between onCreateView and onDestroyView.
 */
package zalbevik.android.gradehelper

import adapters.SubjectListAdapter
import adapters.TermSpinnerAdapter
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.elevation.SurfaceColors
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystemChooserActivity
import app.ui.binding.FragmentSubjectsBinding
import app.sheets.GradeDetailFragment
import app.sheets.SortDialogFactory
import extensions.animateBackgroundColor
import extensions.createDialogBehavior
import utils.ThemeUtils
import extensions.setMarginStart
import extensions.setPaddingBottom
import extensions.setPaddingLeft
import extensions.setPaddingRight
import extensions.setPaddingTop
import extensions.updateSystemBars
import image.ImageOptions
import java.time.LocalDate
import kotlinx.coroutines.launch
import listeners.OnSubjectClickListener
import preferences.PreferencesHelper
import attrs.ThemeAttrUtils.getColorFromAttr
import app.quarotro.PlannerViewModel
import app.quarotro.PlannerViewModelFactory
import app.quarotro.SubjectListViewModel
import app.quarotro.SubjectListViewModelFactory

class GradesFragment : BaseFragment() {

    /**
     * Chosen in the sort dialog and stored in SubjectListViewModel; onSubjectsChanged falls back
     * to SUBJECT when the state carries no option.
     */
    enum class SortOption {
        SUBJECT, RECENT, OLDER, HIGHER, LOWER
    }

    private var _binding: FragmentSubjectsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so callbacks that touch it must
     * run while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Activity-scoped, so fragments of the same activity share one planner; the factory casts the
     * application to MyApplication, which throws for any other application type.
     */
    private val plannerViewModel: PlannerViewModel by activityViewModels {
        val application = requireActivity().application

        val plannerRepository = (activity?.application as MyApplication).plannerRepository
        val eventRepository = (activity?.application as MyApplication).eventRepository
        val timetableRepository = (activity?.application as MyApplication).timetableRepository
        val subjectRepository = (activity?.application as MyApplication).subjectRepository
        val lessonRepository = (activity?.application as MyApplication).lessonRepository
        val teacherRepository = (activity?.application as MyApplication).teacherRepository
        PlannerViewModelFactory(
            application,
            plannerRepository,
            eventRepository,
            timetableRepository,
            subjectRepository,
            lessonRepository,
            teacherRepository
        )
    }
    /**
     * Fragment-scoped: term selection, sort option and subject state belong to this fragment
     * alone.
     */
    private val subjectListViewModel: SubjectListViewModel by viewModels {
        val application = requireActivity().application

        val termRepository = (activity?.application as MyApplication).termRepository
        val gradeRepository = (activity?.application as MyApplication).gradeRepository
        SubjectListViewModelFactory(
            application,
            termRepository,
            gradeRepository
        )
    }

    private lateinit var listAdapter: SubjectListAdapter
    private lateinit var spinnerAdapter: TermSpinnerAdapter

    /**
     * Both are set in onCreateView; backgroundColor is used while the list sits at the top, and
     * panelColor once it is scrolled and for the system bars in onResume.
     */
    private var backgroundColor: Int = 0
    private var panelColor: Int = 0

    // Set when the user touches the spinner, so only user selections change the term
    private var spinnerTouched = false

    private val spinnerItemListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // A programmatic setSelection from selectTermInSpinner leaves the flag false, so it is
            // ignored here and does not call selectTerm again in a loop; clearing it at once means
            // only the first selection after a touch counts as the user's.
            if (spinnerTouched) {
                spinnerTouched = false
                // A null term id for the position leaves the current term unchanged.
                spinnerAdapter.getTermId(position)?.let { subjectListViewModel.selectTerm(it) }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Header clicks show the grade sheet for the subject, while onSubjectClick below starts
     * SubjectActivity instead.
     */
    private val onSubjectHeaderClick = OnSubjectClickListener { openSubject(it) }

    /**
     * Negative ids count as no term, so a value of -1 gives null and openSubjectActivity then
     * sends no key_term extra.
     */
    val selectedTermId: Long?
        get() = subjectListViewModel.termId.value?.takeIf { it >= 0 }

    private val onSubjectClick = OnSubjectClickListener { openSubjectActivity(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        spinnerAdapter = TermSpinnerAdapter(requireContext(), true)
        listAdapter = SubjectListAdapter(requireContext())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.mark_menu, menu)

        // Multiplying by black zeroes the icon's RGB channels and the add colour is then the whole
        // result, so the sort icon takes the toolbar tint whatever its own colour.
        val colorFilter = LightingColorFilter(
            Color.BLACK,
            getColorFromAttr(requireContext(), R.attr.colorToolbarTint)
        )
        menu.findItem(R.id.action_sort).icon?.colorFilter = colorFilter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSubjectsBinding.inflate(inflater, container, false)
        val view = binding.root

        // The subject_fragment container exists only in some layouts. When present, it hosts a
        // SubjectsFragment forced into its compact UI.
        binding.subjectFragment?.let {
            // Runs on every onCreateView, so each new view gets a fresh child in place of any
            // earlier one; SubjectsFragment reads the flag in its onCreate.
            childFragmentManager.beginTransaction().replace(
                R.id.subject_fragment,
                SubjectsFragment::class.java,
                bundleOf("arg_force_compact_ui" to true)
            ).commit()
        }

        // If both conditions hold, the drawer width is applied second and replaces the rail width.
        if (isNavigationRailVisible) {
            view.setMarginStart(resources.getDimensionPixelSize(R.dimen.navigation_rail_width))
        }
        if (isDrawerExpanded) {
            view.setMarginStart(resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width))
        }

        // Layouts with the subject pane use SURFACE_1 in day mode and SURFACE_0 at night; others
        // always use SURFACE_0. panelColor is SURFACE_5 at night only when a header background
        // exists, and SURFACE_2 otherwise.
        backgroundColor = if (binding.subjectFragment != null) {
            if (ThemeUtils.isNightMode(view.context)) {
                SurfaceColors.SURFACE_0.getColor(requireContext())
            } else {
                SurfaceColors.SURFACE_1.getColor(requireContext())
            }
        } else SurfaceColors.SURFACE_0.getColor(requireContext())
        panelColor = if (binding.headerBackground != null) {
            if (ThemeUtils.isNightMode(view.context)) {
                SurfaceColors.SURFACE_5.getColor(requireContext())
            } else {
                SurfaceColors.SURFACE_2.getColor(requireContext())
            }
        } else SurfaceColors.SURFACE_2.getColor(requireContext())
        // Night mode uses SURFACE_1 for the toolbar and day mode SURFACE_0.
        val toolbarColor = if (ThemeUtils.isNightMode(view.context)) SurfaceColors.SURFACE_1.getColor(requireContext())
        else SurfaceColors.SURFACE_0.getColor(requireContext())

        view.setBackgroundColor(backgroundColor)
        binding.contentLayout?.setBackgroundColor(panelColor)
        binding.cardView?.setCardBackgroundColor(panelColor)
        binding.headerBackground?.setBackgroundColor(toolbarColor)
        // Fades from transparent at the top to the toolbar colour at the bottom.
        binding.gradientView?.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, toolbarColor)
        )

        // Hidden first; it is shown again only if loadPlanner returns null, or later by
        // updateEmptyState when the adapter reports zero items.
        binding.emptyLayout.root.visibility = View.GONE
        // Launched in the view's lifecycle scope, so the coroutine is cancelled with the view and
        // does not touch a released binding.
        viewLifecycleOwner.lifecycleScope.launch {
            if (plannerViewModel.loadPlanner() == null) {
                binding.emptyLayout.root.visibility = View.VISIBLE
            }
        }
        binding.emptyLayout.title.setText(R.string.subject_grades_no_content)
        binding.emptyLayout.subtitle.setText(R.string.grades_empty_subtitle)
        Glide.with(view.context)
            .load(R.drawable.ic_set_error_state_06)
            .apply(ImageOptions.defaultOptions())
            .into(binding.emptyLayout.image)

        binding.recyclerView.layoutManager = LinearLayoutManager(activity)
        binding.recyclerView.setHasFixedSize(false)
        binding.recyclerView.adapter = listAdapter

        // Skipped in expanded layouts, where the page keeps one colour.
        if (!isExpandedLayout) {
            binding.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Horizontal-only scrolling is ignored; an offset of 0 gives backgroundColor,
                    // while any other, such as 120, gives panelColor.
                    if (dy != 0) {
                        val topOffset = recyclerView.computeVerticalScrollOffset()
                        view.animateBackgroundColor(if (topOffset == 0) backgroundColor else panelColor)
                    }
                }
            })
        }

        listAdapter.setOnSubjectHeaderClickListener(onSubjectHeaderClick)
        listAdapter.setOnSubjectClickListener(onSubjectClick)
        // Registered before the observers deliver items, so every count change updates the empty
        // state.
        listAdapter.setOnItemCountChangedListener {
            updateEmptyState(it)
        }

        binding.spinnerTerm.adapter = spinnerAdapter
        binding.spinnerTerm.onItemSelectedListener = spinnerItemListener
        binding.spinnerTerm.setOnTouchListener { v, event -> onSpinnerTouch(v, event) }

        // Apply insets
        val paddingTop = binding.root.paddingTop
        // Captured once, before any insets arrive, so applyInsets always adds to the original
        // values; a bottom padding of 16 with an inset of 48 gives 64 on every pass, never 112.
        val paddingBottom = binding.recyclerView.paddingBottom
        val paddingStart = binding.recyclerView.paddingLeft
        val paddingEnd = binding.recyclerView.paddingRight
        val toolbarPaddingStart = binding.headerLayout?.paddingLeft ?: 0
        val toolbarPaddingEnd = binding.headerLayout?.paddingRight ?: 0
        val fabBottomMargin =
            (binding.cardView?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            applyInsets(
                paddingTop, paddingBottom, paddingStart, paddingEnd, toolbarPaddingStart,
                toolbarPaddingEnd, fabBottomMargin, v, insets
            )
        }

        // Called last, so the adapters, spinner listener and binding are all in place before the
        // first LiveData values arrive.
        observeViewModels()

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sort -> {
                // The dialog's callback passes the chosen option to onSortSelected, and the list
                // is re-sorted through the uiState observer.
                val dialog = SortDialogFactory.createSortDialog(
                    requireContext(),
                    createDialogBehavior(activity)
                ) { sortOption ->
                    onSortSelected(sortOption)
                }
                dialog.show()
                return true
            }
            R.id.action_grading_systems -> {
                startActivity(Intent(activity, GradingSystemChooserActivity::class.java))
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view binding; the fragment and its adapters can outlive the view.
        _binding = null
    }

    override fun onResume() {
        super.onResume()

        activity?.let {
            // Colours the system bars with panelColor, which onCreateView has set before the first
            // resume.
            updateSystemBars(it, true, panelColor)
        }
    }

    private fun applyInsets(
        paddingTop: Int,
        paddingBottom: Int,
        paddingStart: Int,
        paddingEnd: Int,
        toolbarPaddingStart: Int,
        toolbarPaddingEnd: Int,
        fabBottomMargin: Int,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // When hosted inside another GradesFragment, no padding is changed here, and the insets
        // are passed on unconsumed.
        if (parentFragment is GradesFragment) return insets

        // Top and bottom come from the system bars, while the sides come only from the display
        // cutout.
        val insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
        val insetBottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        val insetStart = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
        val insetEnd = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right
        v.setPaddingTop(paddingTop + insetTop)
        // The content layout's bottom padding is set to the inset alone, replacing its own value
        // instead of adding to it.
        binding.contentLayout?.setPaddingBottom(insetBottom)
        // Padding
        binding.recyclerView.setPaddingBottom(paddingBottom + insetBottom)
        binding.recyclerView.setPaddingLeft(paddingStart + insetStart)
        binding.recyclerView.setPaddingRight(paddingEnd + insetEnd)
        binding.headerLayout?.setPaddingLeft(toolbarPaddingStart + insetStart)
        binding.headerLayout?.setPaddingRight(toolbarPaddingEnd + insetEnd)

        (binding.cardView?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin =
            fabBottomMargin + insetBottom
        // The insets are returned unchanged, as in the early return above.
        return insets
    }

    private fun updateEmptyState(itemCount: Int) {
        // Any count of 0 or below shows the empty state.
        binding.emptyLayout.root.visibility = if (itemCount > 0) View.GONE else View.VISIBLE
    }

    private fun onSpinnerTouch(v: View, event: MotionEvent): Boolean {
        spinnerTouched = true
        // Returning false lets the spinner still handle the touch and open; the flag only marks
        // the next selection as coming from the user.
        return false
    }

    private fun onSortSelected(sortOption: SortOption) {
        subjectListViewModel.setSortOption(sortOption)
    }

    private fun openSubject(subjectName: String) {
        // Does nothing if there is no state yet, no subject list, or no subject with that name; if
        // names repeat, the first match is used.
        val state = subjectListViewModel.uiState.value ?: return
        val marks = state.subjects ?: return

        val mark = marks.firstOrNull { it.name == subjectName } ?: return
        // The grade is handed to the sheet before show, so it is in place when the sheet is
        // displayed.
        GradeDetailFragment().apply {
            saveGrade(mark)
        }.show(childFragmentManager, GradeDetailFragment::class.simpleName)
    }

    private fun openSubjectActivity(subjectName: String) {
        val intent = Intent(activity, SubjectActivity::class.java)
        intent.putExtra("key_subject", subjectName)
        // The term extra is added only when a non-negative term is selected.
        selectedTermId?.let { intent.putExtra("key_term", it) }

        startActivity(intent)
    }

    private fun observeViewModels() {
        plannerViewModel.planner.observe(viewLifecycleOwner) {
            subjectListViewModel.setPlanner(it)
        }
        subjectListViewModel.terms.observe(viewLifecycleOwner) { onTermsChanged(it) }
        subjectListViewModel.termId.observe(viewLifecycleOwner) { selectTermInSpinner(it) }
        subjectListViewModel.uiState.observe(viewLifecycleOwner) { onSubjectsChanged(it) }
    }

    private fun onTermsChanged(terms: List<Term>) {
        // Sorted by id, so spinner positions stay the same whatever order the terms arrive in.
        spinnerAdapter.setTerms(terms.sortedWith { term, t1 -> compareValues(term.id, t1.id) })

        // A term is chosen automatically only when none is selected and at least one term exists;
        // if the preference is off or no term matches today's date, selectTerm receives null.
        if (subjectListViewModel.termId.value == null && terms.isNotEmpty()) {
            var initialTerm: Term? = null
            if (PreferencesHelper.getPreferences(requireContext()).getBoolean("pref_auto_term", true)) {
                initialTerm = Term.findByDate(terms, LocalDate.now())
            }
            subjectListViewModel.selectTerm(initialTerm?.id)
        }
    }

    private fun selectTermInSpinner(termId: Long?) {
        // A null id leaves the spinner as it is; the selection made here reaches
        // spinnerItemListener with the flag unset and is ignored.
        termId?.let { binding.spinnerTerm.setSelection(spinnerAdapter.getPosition(it)) }
    }

    private fun onSubjectsChanged(state: SubjectListViewModel.SubjectListUiState?) {
        state?.let {
            // A null state leaves the adapter with its previous content.
            listAdapter.setItems(
                state.subjects,
                state.sortOption ?: SortOption.SUBJECT
            )
        }
    }
}
