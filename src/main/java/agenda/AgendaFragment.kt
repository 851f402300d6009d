/*
 * Shows the planner's agenda as a dated list, a week strip or a board of pages, and routes taps
 * and sheet actions on events to editing, deletion, sharing, completion, archiving and
 * attachments. Planner, timetable and event lists flow from PlannerViewModel and SharedViewModel
 * into AgendaViewModel, whose filter, events, type and course maps join SelectionViewModel's
 * selected event into one UiState that applyUiState hands to both adapters. Row clicks and checks
 * go out as ConsumableEvent requests on AgendaViewModel and come back through observers, so each
 * request is acted on at most once. The binding exists only between onCreateView and
 * onDestroyView, while the adapters, layout manager and date formatters are built once in onCreate
 * and reused by every new view. onCreateView must finish colouring, wiring and capturing the base
 * paddings before observeData starts pushing state into the views.
 */
package agenda

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import attachments.AttachmentsSheet
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.card.MaterialCardView
import com.google.android.material.elevation.SurfaceColors
import common.ConsumableEvent
import extensions.updateSystemBars
import utils.capitalizeFirst
import utils.ThemeUtils.isNightMode
import extensions.setPaddingBottom
import extensions.setPaddingLeft
import extensions.setPaddingRight
import extensions.setPaddingStart
import extensions.setPaddingTop
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.metadata.ImageMetadataActivity
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication
import databinding.FragmentAgendaBinding
import scheduling.ScheduleUtils
import decoration.AgendaHeaderDecoration
import dialogs.DialogFactory
import entity.openPlannerEntity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjuster
import kotlinx.coroutines.launch
import navigation.NavigationItem
import pager.disableOverScroll
import pager.setPagePeek
import share.ShareUtils
import sheets.EventActionsSheet
import util.combine
import util.combine2
import util.debounce
import attrs.ThemeAttrUtils.getColorFromAttr
import viewmodel.AgendaViewModel
import viewmodel.AgendaViewModel.ViewMode
import viewmodel.AgendaViewModelFactory
import app.quarotro.PlannerViewModel
import app.quarotro.PlannerViewModelFactory
import viewmodel.SelectionViewModel
import viewmodel.SelectionViewModelFactory
import viewmodel.SharedViewModel
import viewmodel.SharedViewModelFactory

/**
 * Everything it shows or changes goes through the four activity-scoped view models. Layout
 * variants are told apart by whether the binding has a detailPane, which switches between opening
 * an event on its own screen and selecting it beside the list.
 */
class AgendaFragment : BaseFragment() {

    // Views
    private var binding: FragmentAgendaBinding? = null

    // RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Created in onCreate, not per view, so it keeps its data and listeners when the view is
     * rebuilt. It also supplies the dates that the scroll listener, onDateSelected and
     * AgendaHeaderDecoration read.
     */
    private lateinit var listAdapter: AgendaListAdapter

    // Pagers
    private lateinit var weeksPagerAdapter: WeeksPagerAdapter
    /**
     * Built on childFragmentManager and the fragment lifecycle, so the board's pages are child
     * fragments of this fragment.
     */
    private lateinit var boardPagerAdapter: BoardPagerAdapter

    // Formatting
    private lateinit var startOfWeekAdjuster: TemporalAdjuster
    /**
     * Used for dates in the current year, giving only the month name. monthAndYearDateFormat adds
     * the four-digit year for any other year.
     */
    private lateinit var monthDateFormat: DateTimeFormatter
    private lateinit var monthAndYearDateFormat: DateTimeFormatter

    // State variables
    private var viewMode: ViewMode? = null

    // Colors and styles
    @ColorInt
    private var surfaceLowColor = 0

    /**
     * surfaceMidColor is only assigned in the navigation-rail branch of onCreateView. Otherwise it
     * keeps its previous value, which is 0 on first creation, and that value is still passed to
     * listAdapter.
     */
    @ColorInt
    private var surfaceMidColor = 0

    /**
     * Used for the root background and the selection card. It is set in both branches of
     * onCreateView.
     */
    @ColorInt
    private var surfaceHighColor = 0

    // Selected date getter: Gets the selected date from the viewmodel
    val selectedDate: LocalDate?
        get() = agendaViewModel.selectedDate.value

    /**
     * Null when the host is not an AppCompatActivity or has no action bar, and then the title
     * updates do nothing.
     */
    private val supportActionBar
        get() = (activity as? AppCompatActivity)?.supportActionBar

    /**
     * Throws a NullPointerException when read before onCreateView or after onDestroyView. Code
     * that may run outside that window uses binding?. instead.
     */
    private val requireBinding
        get() = binding!!

    /**
     * detailPane exists only in some layout variants. Its presence decides whether opening an
     * event selects it in place or opens a separate screen.
     */
    private val hasDetailPane
        get() = binding?.detailPane != null

    /**
     * activityViewModels scopes the instance to the host activity, so other fragments of that
     * activity asking for this class get the same object. The factory lambda runs only when no
     * instance exists yet.
     */
    private val plannerViewModel: PlannerViewModel by activityViewModels {
        createPlannerViewModelFactory()
    }

    private val selectionViewModel: SelectionViewModel by activityViewModels {
        createSelectionViewModelFactory()
    }

    private val sharedViewModel: SharedViewModel by activityViewModels {
        createSharedViewModelFactory()
    }

    private val agendaViewModel: AgendaViewModel by activityViewModels {
        createAgendaViewModelFactory()
    }

    /**
     * Every repository comes from the Application cast to MyApplication, so a host whose
     * application is of another class throws ClassCastException here.
     */
    private fun createPlannerViewModelFactory(): ViewModelProvider.Factory {
        return PlannerViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).teacherRepository,
        )
    }

    private fun createSelectionViewModelFactory(): ViewModelProvider.Factory {
        return SelectionViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).eventRepository
        )
    }

    private fun createAgendaViewModelFactory(): ViewModelProvider.Factory {
        return AgendaViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).eventRepository
        )
    }

    private fun createSharedViewModelFactory(): ViewModelProvider.Factory {
        return SharedViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).termRepository,
            (activity?.application as MyApplication).timetableRepository,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).lessonRepository,
            (activity?.application as MyApplication).eventRepository,
            (activity?.application as MyApplication).teacherRepository,
        )
    }

    // Scroll listener
    private val scrollListener: RecyclerView.OnScrollListener = object :
        RecyclerView.OnScrollListener() {
        // Runs on every scroll step. It keeps the selected date and the week strip in step with
        // whatever date section is at the top of the list.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            // Get the date of the item located at the top
            val firstVisiblePosition: Int = layoutManager.findFirstVisibleItemPosition()
            // The first visible position is mapped to its date section's index before the date is
            // read, so a row inside a section reports that section's date.
            val dateSection: Int = listAdapter.getSectionIndex(firstVisiblePosition)
            // When the adapter has no date for the section, today's date is used as a fallback.
            val firstVisibleDate: LocalDate = listAdapter.getDateAt(dateSection)
                ?: LocalDate.now()

            // Update the selected date in the viewmodel
            agendaViewModel.selectedDate.value = firstVisibleDate

            // Both dates are moved by the same startOfWeekAdjuster before counting whole weeks.
            // For example, if the adjuster moves to Monday and the top date falls in next week,
            // the result is 1 regardless of weekday. Dates in earlier weeks give negative offsets.
            val deltaWeeks: Long = ChronoUnit.WEEKS.between(
                LocalDate.now().with(startOfWeekAdjuster),
                firstVisibleDate.with(startOfWeekAdjuster)
            )
            // The Long is narrowed to Int, which holds any realistic week distance.
            agendaViewModel.setWeekOffset(deltaWeeks.toInt())
        }
    }

    // Listener for user action on an event
    private val actionCallback: (AgendaEvent, EventActionsSheet.Action) -> Unit =
        { agendaItem: AgendaEvent, action: EventActionsSheet.Action ->
            handleAction(
                agendaItem,
                action
            )
        }

    /**
     * Both view models receive the same planner, AgendaViewModel first.
     */
    private fun onPlannerChanged(planner: Planner?) {
        agendaViewModel.setPlanner(planner)
        sharedViewModel.setPlanner(planner)
    }

    private fun onTimetableChanged(timetable: Timetable?) {
        agendaViewModel.setTimetable(timetable)
        sharedViewModel.setTimetable(timetable)
    }

    private fun updateEventList(eventList: List<AgendaEvent?>?) {
        agendaViewModel.setEventList(eventList)
    }

    private fun updateTaskList(taskList: List<AgendaEvent?>?) {
        agendaViewModel.setTaskList(taskList)
    }

    /**
     * Acts only when getContentIfNotHandled yields a non-null event. This keeps a re-delivered
     * LiveData value, for example after the view is recreated, from opening the item again.
     */
    private fun onItemClicked(consumable: ConsumableEvent<AgendaEvent?>) {
        val event = consumable.getContentIfNotHandled()
        if (event != null) openItem(event)
    }

    private fun onEventActionsRequested(consumableEvent: ConsumableEvent<AgendaEvent?>) {
        val agendaItem = consumableEvent.getContentIfNotHandled()
        if (agendaItem != null) showEventActions(agendaItem)
    }

    private fun onEventSelected(agendaEvent: AgendaEvent) {
        // A row click does not open anything directly. The request travels through
        // eventOpenRequest to the observer in observeData, then to onItemClicked and openItem.
        agendaViewModel.eventOpenRequest.value = ConsumableEvent(agendaEvent)
    }

    /**
     * A checked row does not change completion directly; it opens the actions sheet through the
     * same request path as the other requests for that sheet.
     */
    private fun onEventChecked(agendaEvent: AgendaEvent) {
        agendaViewModel.eventActionsRequest.value = ConsumableEvent(agendaEvent)
    }

    /**
     * Falls back to a default Filter when none is set yet and flips only showCompleted, keeping
     * every other field through copy.
     */
    private fun toggleShowCompleted() {
        val filter = agendaViewModel.filter.value ?: AgendaViewModel.Filter()
        agendaViewModel.setFilter(filter.copy(showCompleted = !filter.showCompleted))
    }

    /**
     * Restoring reuses toggleCompleted. Here its Boolean result is not checked, so no error toast
     * is shown, unlike the DONE action.
     */
    private fun onEventRestore(agendaEvent: AgendaEvent) {
        lifecycleScope.launch {
            agendaViewModel.toggleCompleted(agendaEvent)
        }
    }

    /**
     * Called by the adapter with its item count. Any positive count hides the empty state, and
     * zero shows it.
     */
    private fun updateEmptyViewVisibility(count: Int) {
        binding?.emptyState?.root?.visibility = if (count > 0) View.GONE else View.VISIBLE
    }

    /**
     * Every nullable input is replaced by an empty default, so UiState never carries a null
     * filter, map or list. Only the selected event may stay null.
     */
    private fun buildUiState(
        filter: AgendaViewModel.Filter?,
        events: List<AgendaEvent?>?,
        eventTypes: Map<String?, Int?>?,
        courses: Map<String?, Int?>?,
        agendaEvent: AgendaEvent?
    ): UiState {
        return UiState(
            filter ?: AgendaViewModel.Filter(),
            eventTypes ?: emptyMap<String?, Int>(),
            courses ?: emptyMap<String?, Int>(),
            events ?: emptyList<AgendaEvent?>(),
            agendaEvent
        )
    }

    private fun applyUiState(state: UiState) {
        // The selected event's id is passed only when there is a detail pane, so the list
        // highlights a selection only in the two-pane layout.
        listAdapter.update(
            state.filter,
            state.eventTypes,
            state.courses,
            state.list,
            if (hasDetailPane) state.event?.id else null
        )
        boardPagerAdapter.update(state.eventTypes, state.list, hasDetailPane)
        // Safe call because single-pane layouts have no detailPane. Where it exists, it is visible
        // exactly while an event is selected.
        requireBinding.detailPane?.visibility =
            if (state.event == null) View.GONE else View.VISIBLE
    }

    /**
     * Sets the selected date even when no list row carries that date. The scroll happens only when
     * a matching position is found.
     */
    private fun onDateSelected(consumableEvent: ConsumableEvent<LocalDate>) {
        val date = consumableEvent.getContentIfNotHandled()
        if (date != null) {
            agendaViewModel.selectedDate.value = date
            // Linear search over every adapter position, comparing the date each reports. The
            // first match wins.
            val pos: Int? = (0 until listAdapter.itemCount)
                .firstOrNull { date == listAdapter.getDateAt(it) }

            if (pos != null) {
                // Posted to the list so the scroll runs after pending layout and uses the
                // positions the adapter has just been given.
                requireBinding.agendaList.post({
                    this.scrollToPosition(
                        pos
                    )
                })
            }
        }
    }

    /**
     * Offset 0 puts the target row's top edge at the top of the list.
     */
    private fun scrollToPosition(pos: Int) {
        layoutManager.scrollToPositionWithOffset(pos, 0)
    }

    /**
     * Runs for every filter emission, but the delayed scroll to the top fires only when the mode
     * actually changes into UPCOMING, not on other filter edits.
     */
    private fun applyViewMode(filter: AgendaViewModel.Filter) {
        val viewMode = filter.viewMode
        // ViewMode is compared by identity, which for enum constants matches equality. viewMode
        // starts null, so the first filter always counts as a change.
        if (this.viewMode !== viewMode) {
            this.viewMode = viewMode
            // The 300 ms delay lets the visibility changes below and the new list contents settle
            // before scrolling.
            if (viewMode === ViewMode.UPCOMING) {
                // Scroll to the top of the list
                requireBinding.agendaList.postDelayed({ this.scrollToTop() }, 300)
            }
        }

        // Each branch sets the full set of seven views, so switching modes never depends on the
        // previous mode's visibility.
        when (viewMode) {
            ViewMode.UPCOMING -> {
                requireBinding.agendaList.visibility = View.VISIBLE
                requireBinding.weeksPager.visibility = View.VISIBLE
                requireBinding.selectionCard.visibility = View.GONE
                requireBinding.shadowTop.visibility = View.GONE
                requireBinding.boardPager.visibility = View.GONE
                requireBinding.boardPagerDots.visibility = View.GONE
                requireBinding.bottomFade.visibility = View.GONE

                // In UPCOMING the toolbar shows the selected date's month instead of a fixed
                // title. Nothing is scheduled until a date exists.
                val date = selectedDate
                if (date != null) scheduleTitleUpdate(date)
            }

            ViewMode.LIST -> {
                requireBinding.agendaList.visibility = View.VISIBLE
                requireBinding.weeksPager.visibility = View.GONE
                requireBinding.selectionCard.visibility = View.VISIBLE
                requireBinding.shadowTop.visibility = View.VISIBLE
                requireBinding.boardPager.visibility = View.GONE
                requireBinding.boardPagerDots.visibility = View.GONE
                requireBinding.bottomFade.visibility = View.GONE
                // The label above the list comes from the filter's list type, so it changes with
                // the filter even when the mode does not.
                requireBinding.listTitle.setText(filter.listType.titleRes)

                scheduleToolbarTitleUpdate(NavigationItem.AGENDA.titleRes)
            }

            ViewMode.BOARD -> {
                requireBinding.agendaList.visibility = View.GONE
                requireBinding.weeksPager.visibility = View.GONE
                requireBinding.selectionCard.visibility = View.GONE
                requireBinding.shadowTop.visibility = View.GONE
                requireBinding.boardPager.visibility = View.VISIBLE
                requireBinding.boardPagerDots.visibility = View.VISIBLE
                requireBinding.bottomFade.visibility = View.VISIBLE

                scheduleToolbarTitleUpdate(NavigationItem.AGENDA.titleRes)
            }
        }
    }

    /**
     * Scrolls the list to the first item
     */
    private fun scrollToTop() {
        // Also used by the Today menu item and, delayed, when switching into UPCOMING.
        layoutManager.scrollToPositionWithOffset(0, 0)
    }

    /**
     * Packs the two combine2 inputs into one value so the debounced observer receives both at
     * once.
     */
    private fun createDatePair(
        filter: AgendaViewModel.Filter?,
        localDate: LocalDate?
    ): DatePair {
        return DatePair(filter, localDate)
    }

    /**
     * The title tracks the date only in UPCOMING mode. The other modes keep the fixed agenda title
     * set in applyViewMode.
     */
    private fun onDateChanged(datePair: DatePair) {
        val filter = datePair.filter
        if (filter?.viewMode === ViewMode.UPCOMING) {
            val date = datePair.localDate
            if (date != null) scheduleTitleUpdate(date)
        }
    }

    /**
     * Invoked through actionCallback from EventActionsSheet. Each action either navigates, opens a
     * dialog or sheet, or launches a suspending view-model call.
     */
    private fun handleAction(event: AgendaEvent, action: EventActionsSheet.Action) {
        when (action) {
            EventActionsSheet.Action.EDIT -> {
                // Same bundle as in openItem: the event id plus an integer entity_type picked by
                // the event's subclass.
                val bundle = Bundle()
                bundle.putString("entity_id", event.id)
                when (event) {
                    is LessonEvent -> {
                        bundle.putInt("entity_type", 4)
                    }

                    is TaskEvent -> {
                        bundle.putInt("entity_type", 5)
                    }

                    is ExamEvent -> {
                        bundle.putInt("entity_type", 6)
                    }
                }

                openPlannerEntity(this, bundle)
            }

            EventActionsSheet.Action.DELETE -> {
                // A when expression with no else branch, so it only compiles while these three
                // subclasses cover every AgendaEvent.
                val resId = when (event) {
                    is LessonEvent -> R.string.homework_delete_dialog_content
                    is TaskEvent -> R.string.test_delete_dialog_content
                    is ExamEvent -> R.string.event_delete_dialog_content
                }
                // The lambda after R.string.label_delete routes to confirmDelete. The dialog
                // itself shows a fixed title for every event type and only the body text changes.
                DialogFactory.create(
                    requireContext(),
                    R.drawable.ic_delete_outline,
                    R.string.homework_delete_dialog_title,
                    resId,
                    R.string.label_delete,
                    { dialog: Dialog -> this.confirmDelete(event, dialog) },
                    R.string.label_cancel,
                    cancelable = true
                ).show()
            }

            // Shares a one-element list through ShareUtils.
            EventActionsSheet.Action.SHARE -> ShareUtils.share(
                listOf<AgendaEvent?>(event),
                requireContext()
            )

            // toggleCompleted reports success as a Boolean, and a false result shows a short error
            // toast. The coroutine runs in the fragment's lifecycleScope, not the view's, so it is
            // not cancelled by onDestroyView.
            EventActionsSheet.Action.DONE -> lifecycleScope.launch {
                val success: Boolean = agendaViewModel.toggleCompleted(event)
                if (!success) Toast.makeText(
                    activity,
                    R.string.message_error,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            // Same failure handling as DONE, with archive in place of toggleCompleted.
            EventActionsSheet.Action.ARCHIVE -> lifecycleScope.launch {
                val success: Boolean = agendaViewModel.archive(event)
                if (!success) Toast.makeText(
                    activity,
                    R.string.message_error,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }

            // The sheet finds its event only through the event_id argument.
            EventActionsSheet.Action.ATTACHMENTS -> {
                val sheet = AttachmentsSheet()
                sheet.arguments = bundleOf(
                    "event_id" to event.id
                )
                sheet.show(childFragmentManager, AttachmentsSheet::class.simpleName)
            }
        }
    }

    /**
     * The dialog parameter is unused. Deletion runs in lifecycleScope and its result is not
     * checked here.
     */
    private fun confirmDelete(event: AgendaEvent, @Suppress("UNUSED_PARAMETER") dialog: Dialog) {
        lifecycleScope.launch {
            agendaViewModel.delete(event)
        }
    }

    /**
     * The clicked view is ignored, and the sheet is shown on childFragmentManager.
     */
    private fun showSelectionSheet(v: View?) {
        SelectionSheet().show(childFragmentManager, SelectionSheet::class.simpleName)
    }

    /**
     * Always adds insets to the base values captured once in onCreateView, never to the current
     * ones. For example, a base top padding of 16 px and a 24 px status bar give 40 px each time
     * insets arrive, not 64 px after a second pass.
     */
    private fun applyWindowInsets(
        initialTopPadding: Int, initialListBottomPadding: Int,
        initialPagerLeftPadding: Int, initialPagerRightPadding: Int, initialPagerBottomPadding: Int,
        initialCardBottomMargin: Int, initialCardLeftMargin: Int, initialCardRightMargin: Int,
        initialDotsBottomMargin: Int,
        v: View, insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Top and bottom come from the system bars, while left and right come from the display
        // cutout only.
        val topInset: Int = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
        val bottomInset: Int = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        val leftInset: Int = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
        val rightInset: Int = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right

        // Only the root gets the top inset, and the list takes just the bottom one.
        v.setPaddingTop(initialTopPadding + topInset)
        requireBinding.agendaList.setPaddingBottom(initialListBottomPadding + bottomInset)
        // The list's side margins are set to the cutout insets alone, with no base margin added.
        // The casts let layouts whose params have no margins skip this step.
        val listParams = requireBinding.agendaList.layoutParams as? ViewGroup.MarginLayoutParams
        if (listParams != null) {
            listParams.leftMargin = leftInset
            listParams.rightMargin = rightInset
        }

        // On the board the side insets go into padding rather than margins.
        val pager = requireBinding.boardPager
        pager.setPaddingLeft(initialPagerLeftPadding + leftInset)
        pager.setPaddingRight(initialPagerRightPadding + rightInset)
        pager.setPaddingBottom(initialPagerBottomPadding + bottomInset)
        // The selection card and the pager dots are lifted by the bottom inset so they stay above
        // the navigation bar.
        val cardParams = requireBinding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams
        if (cardParams != null) {
            cardParams.bottomMargin = initialCardBottomMargin + bottomInset
            cardParams.leftMargin = initialCardLeftMargin + leftInset
            cardParams.rightMargin = initialCardRightMargin + rightInset
        }
        val dotsParams = requireBinding.boardPagerDots.layoutParams as? ViewGroup.MarginLayoutParams
        if (dotsParams != null) {
            dotsParams.bottomMargin = initialDotsBottomMargin + bottomInset
        }

        // The insets are returned unchanged, so they are not consumed and child views still
        // receive them.
        return insets
    }

    /**
     * Reached from eventOpenRequest. Single-pane layouts open the entity screen, and two-pane
     * layouts select the event instead.
     */
    private fun openItem(event: AgendaEvent) {
        if (requireBinding.detailPane == null) {
            val bundle = Bundle()
            bundle.putString("entity_id", event.id)
            when (event) {
                is LessonEvent -> {
                    bundle.putInt("entity_type", 4)
                }

                is TaskEvent -> {
                    bundle.putInt("entity_type", 5)
                }

                is ExamEvent -> {
                    bundle.putInt("entity_type", 6)
                }
            }
            openPlannerEntity(this, bundle)
        } else {
            // Selecting feeds SelectionViewModel.selectedEvent into the combined UiState, and
            // applyUiState then shows the detail pane and highlights the row.
            selectionViewModel.select(event.id)
        }
    }

    /**
     * Sets the given string resource as toolbar title
     *
     * @param titleRes Title string resource
     */
    private fun scheduleToolbarTitleUpdate(titleRes: Int) {
        // Posted to the root so the title is set after the current frame's work. Without a binding
        // nothing is posted.
        binding?.root?.post { this.updateToolbarTitle(titleRes) }
    }

    /**
     * Sets the event date as toolbar title
     *
     * @param date Current date of the recyclerview
     */
    private fun scheduleTitleUpdate(date: LocalDate) {
        binding?.root?.post { this.updateTitle(date) }
    }

    /**
     * Example: a date in the current year renders with monthDateFormat as the month name alone. A
     * date in another year uses monthAndYearDateFormat, adding the year, and the result goes
     * through capitalizeFirst.
     */
    private fun updateTitle(date: LocalDate) {
        val actionBar = supportActionBar ?: return

        val formatter =
            if (date.year == LocalDate.now().year) monthDateFormat else monthAndYearDateFormat
        actionBar.setTitle(formatter.format(date).capitalizeFirst())
    }

    private fun updateToolbarTitle(titleRes: Int) {
        supportActionBar?.setTitle(titleRes)
    }

    /**
     * Opens the [EventActionsSheet] for the given [AgendaEvent]
     */
    private fun showEventActions(event: AgendaEvent) {
        // The same actionCallback instance is handed to every sheet, so all actions come back to
        // handleAction.
        val sheet = EventActionsSheet()
        sheet.setEvent(event)
        sheet.setCallback(actionCallback)
        // Shown on the activity's fragment manager, unlike the other sheets here, which use
        // childFragmentManager.
        sheet.show(requireActivity().supportFragmentManager, EventActionsSheet::class.simpleName)
    }

    /**
     * All LiveData observers are tied to viewLifecycleOwner, so they are removed with the view and
     * added again by the next onCreateView. Three of them read agendaViewModel.filter: the
     * combined UI state, applyViewMode and the date pair.
     */
    private fun observeData() {
        plannerViewModel.planner.observe(viewLifecycleOwner, { planner: Planner? ->
            this.onPlannerChanged(
                planner
            )
        })

        plannerViewModel.timetable.observe(viewLifecycleOwner, { timetable: Timetable? ->
            this.onTimetableChanged(
                timetable
            )
        })

        sharedViewModel.eventList.observe(viewLifecycleOwner, { eventList: List<AgendaEvent?>? ->
            this.updateEventList(
                eventList
            )
        })

        sharedViewModel.taskList.observe(viewLifecycleOwner, { taskList: List<AgendaEvent?>? ->
            this.updateTaskList(
                taskList
            )
        })

        agendaViewModel.eventOpenRequest.observe(
            viewLifecycleOwner,
            { consumableEvent: ConsumableEvent<AgendaEvent?> ->
                this.onItemClicked(
                    consumableEvent
                )
            })

        agendaViewModel.eventActionsRequest.observe(
            viewLifecycleOwner,
            { consumableEvent: ConsumableEvent<AgendaEvent?> ->
                this.onEventActionsRequested(
                    consumableEvent
                )
            })

        // Any change among filter, events, event types, courses or the selected event rebuilds the
        // whole UiState. The result passes through debounce(50L) before applyUiState reaches both
        // adapters.
        combine(
            agendaViewModel.filter,
            agendaViewModel.events,
            agendaViewModel.eventTypes,
            agendaViewModel.courses,
            selectionViewModel.selectedEvent,
            { filter: AgendaViewModel.Filter?, events: List<AgendaEvent?>?, eventTypes: Map<String?, Int?>?, courses: Map<String?, Int?>?, agendaEvent: AgendaEvent? ->
                this.buildUiState(
                    filter,
                    events,
                    eventTypes,
                    courses,
                    agendaEvent
                )
            })
            .debounce(50L)
            .observe(viewLifecycleOwner, { uiState: UiState ->
                this.applyUiState(
                    uiState
                )
            })

        agendaViewModel.dateSelection.observe(viewLifecycleOwner, { consumable: ConsumableEvent<LocalDate> ->
            this.onDateSelected(consumable)
        })

        // Not debounced, unlike the UI state, so visibility and titles change as soon as the
        // filter does.
        agendaViewModel.filter.observe(
            viewLifecycleOwner,
            { filter: AgendaViewModel.Filter -> this.applyViewMode(filter) })

        // The selected date changes on every scroll step, and debounce(100L) sits between those
        // changes and the title update.
        combine2(
            agendaViewModel.filter,
            agendaViewModel.selectedDate,
            { filter: AgendaViewModel.Filter?, localDate: LocalDate? ->
                this.createDatePair(
                    filter,
                    localDate
                )
            })
            .debounce(100L)
            .observe(viewLifecycleOwner, { datePair: DatePair ->
                this.onDateChanged(
                    datePair
                )
            })

        // Collection pauses below STARTED and resumes on restart, and ends with the view.
        viewLifecycleOwner.lifecycleScope.launch {
            // Cancelled when the view is destroyed, because it runs in the view lifecycle's scope.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Every week page emitted moves the week strip with animation. binding?. skips the
                // update when there is no view.
                agendaViewModel.weekPage.collect {
                    binding?.weeksPager?.setCurrentItem(it, true)
                }
            }
        }
    }

    /**
     * Runs before any view exists, so everything built here outlives individual view instances.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        this.setHasOptionsMenu(true)

        // The week start comes from the user's schedule settings and is read once per fragment
        // instance.
        startOfWeekAdjuster = ScheduleUtils.getWeekSettings(requireContext()).startOfWeekAdjuster

        monthDateFormat = DateTimeFormatter.ofPattern("MMMM")
        monthAndYearDateFormat = DateTimeFormatter.ofPattern("MMMM yyyy")

        layoutManager = LinearLayoutManager(requireContext())
        // Each listener forwards to a fragment method. Clicks and checks become view-model
        // requests rather than direct actions.
        listAdapter = AgendaListAdapter(requireContext()).apply {
            setOnEventClickListener { agendaEvent: AgendaEvent ->
                this@AgendaFragment.onEventSelected(
                    agendaEvent
                )
            }
            setOnEventCheckListener { agendaEvent: AgendaEvent ->
                this@AgendaFragment.onEventChecked(
                    agendaEvent
                )
            }
            setOnFooterClickListener { this@AgendaFragment.toggleShowCompleted() }
            setOnRestoreListener { agendaEvent: AgendaEvent ->
                this@AgendaFragment.onEventRestore(
                    agendaEvent
                )
            }
            // Lets the adapter drive the empty state from the number of items it shows.
            setOnEmptyStateChanged { count: Int -> this@AgendaFragment.updateEmptyViewVisibility(count) }
        }

        weeksPagerAdapter = WeeksPagerAdapter(requireActivity())
        boardPagerAdapter = BoardPagerAdapter(childFragmentManager, lifecycle)
    }

    /**
     * The filter icon is tinted to the theme's toolbar tint.
     */
    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_agenda, menu)

        // Set the color of the filter icon
        val itemFilter = menu.findItem(R.id.action_filter)
        val iconFilter = itemFilter.icon
        if (iconFilter != null) {
            val colorTint = getColorFromAttr(
                requireContext(),
                R.attr.colorToolbarTint
            )
            // LightingColorFilter multiplies RGB by the first colour and then adds the second.
            // Multiplying by black zeroes every channel, so the icon's shape is filled with
            // exactly colorTint while its alpha is kept.
            iconFilter.setColorFilter(LightingColorFilter(Color.BLACK, colorTint))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is assigned first, and every later requireBinding in this method depends on
        // it.
        binding = FragmentAgendaBinding.inflate(inflater, container, false)
        val context: Context = requireBinding.root.context

        if (isNavigationRailVisible) {
            requireBinding.root.setPaddingStart(
                resources.getDimensionPixelSize(R.dimen.navigation_rail_width)
            )
        }

        // Checked after the navigation rail, so when both are true the wider drawer padding wins.
        if (isDrawerExpanded) {
            requireBinding.root.setPaddingStart(
                resources.getDimensionPixelSize(R.dimen.navigation_drawer_expanded_width)
            )
        }

        when {
            // getHasNavigationRail is overridden below to also be true whenever a detail pane
            // exists. Night and day modes pick different tonal surfaces for the three levels.
            getHasNavigationRail() -> {
                if (isNightMode(context)) {
                    surfaceLowColor = SurfaceColors.SURFACE_1.getColor(context)
                    surfaceMidColor = SurfaceColors.SURFACE_1.getColor(context)
                    surfaceHighColor = SurfaceColors.SURFACE_0.getColor(context)
                } else {
                    surfaceLowColor = SurfaceColors.SURFACE_0.getColor(context)
                    surfaceMidColor = SurfaceColors.SURFACE_2.getColor(context)
                    surfaceHighColor = SurfaceColors.SURFACE_1.getColor(context)
                }
            }
            else -> {
                surfaceHighColor = SurfaceColors.SURFACE_1.getColor(context)
                surfaceLowColor = SurfaceColors.SURFACE_0.getColor(context)
            }
        }

        // Color view
        requireBinding.root.setBackgroundColor(surfaceHighColor)

        // Color and click control for selection card
        val selectionCard: MaterialCardView = requireBinding.selectionCard
        selectionCard.setCardBackgroundColor(surfaceHighColor)
        selectionCard.setOnClickListener { v: View? -> this.showSelectionSheet(v) }

        // Flat surface color
        requireBinding.headerArea.setBackgroundColor(surfaceLowColor)
        // topFade exists only in some layouts, so the safe call skips it elsewhere.
        requireBinding.topFade?.setBackgroundColor(surfaceLowColor)

        // Both gradients run from transparent to surfaceLowColor, so list content fades into the
        // surface behind it.
        requireBinding.shadowTop.setBackground(
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.TRANSPARENT, surfaceLowColor),
            )
        )
        requireBinding.bottomFade.setBackground(
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.TRANSPARENT, surfaceLowColor),
            )
        )

        // Hidden until loadPlanner finishes. If it returns null, the empty state is shown even
        // before the adapter reports any count.
        requireBinding.emptyState.root.visibility = View.GONE
        // The view lifecycle scope cancels this coroutine with the view, so requireBinding is not
        // read after onDestroyView.
        viewLifecycleOwner.lifecycleScope.launch {
            if (plannerViewModel.loadPlanner() == null) {
                requireBinding.emptyState.root.visibility = View.VISIBLE
            }
        }

        // Set empty view resources
        requireBinding.emptyState.title.setText(R.string.label_no_events)
        requireBinding.emptyState.subtitle.setText(R.string.agenda_empty_subtitle)
        // Glide ties the image request to the image view and cross-fades the drawable in.
        Glide.with(requireBinding.emptyState.image)
            .load(R.drawable.ic_set_error_state_03)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireBinding.emptyState.image)

        // List setup
        requireBinding.agendaList.apply {
            // The adapter and layout manager from onCreate are attached to each new list.
            adapter = listAdapter
            // Declares that adapter changes do not change the list's own size.
            setHasFixedSize(true)
            layoutManager = this@AgendaFragment.layoutManager
            addOnScrollListener(scrollListener)
            // The header decoration reads from the same adapter as the list.
            addItemDecoration(AgendaHeaderDecoration(this, listAdapter))
            listAdapter.setSurfaceLowColor(surfaceLowColor)
            listAdapter.setSurfaceMidColor(surfaceMidColor)
            listAdapter.setSurfaceHighColor(surfaceHighColor)
            listAdapter.setPrimaryContainerColor(
                getColorFromAttr(
                    context,
                    R.attr.colorPrimaryContainer
                )
            )
        }

        // Weeks selector
        requireBinding.weeksPager.apply {
            adapter = weeksPagerAdapter
            // Starts on page 0 without animation. After that the weekPage flow in observeData
            // moves it.
            setCurrentItem(0, false)
        }

        requireBinding.boardPager.apply {
            adapter = boardPagerAdapter
            // Keeps three pages on each side of the current board page alive.
            offscreenPageLimit = 3
            setPagePeek(this, 20, 20, 0)
            disableOverScroll(this)
        }

        requireBinding.boardPagerDots.apply {
            attachTo(requireBinding.boardPager)
        }

        // Initial paddings and margins, extended by the window insets
        val paddingTop = requireBinding.root.paddingTop
        // Base values are read once, before any insets are applied, and closed over by the
        // listener. Missing margin params count as 0.
        val listPaddingBottom = requireBinding.agendaList.paddingBottom
        val cardLeftMargin =
            (requireBinding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
        val cardRightMargin =
            (requireBinding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
        val cardBottomMargin =
            (requireBinding.selectionCard.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        val dotsBottomMargin =
            (requireBinding.boardPagerDots.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
        val pagerPaddingLeft = requireBinding.boardPager.paddingLeft
        val pagerPaddingRight = requireBinding.boardPager.paddingRight
        val pagerPaddingBottom = requireBinding.boardPager.paddingBottom

        // The root receives each inset dispatch and applies it to the root, list, board, card and
        // dots through applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(requireBinding.root) { v: View, insets: WindowInsetsCompat ->
            this.applyWindowInsets(
                paddingTop, listPaddingBottom, pagerPaddingLeft, pagerPaddingRight, pagerPaddingBottom,
                cardBottomMargin, cardLeftMargin, cardRightMargin, dotsBottomMargin, v, insets
            )
        }

        // Observers start only after the views they write to are set up.
        observeData()

        return requireBinding.root
    }

    /**
     * The existing observers and coroutines tied to the view lifecycle stop with it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view hierarchy. Any later requireBinding access throws.
        binding = null
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.action_filter -> {
                FilterSheet()
                    .show(childFragmentManager, FilterSheet::class.simpleName)
                return true
            }

            // On the board the first page is shown without animation. In every other mode,
            // including before any filter has arrived, the list scrolls to position 0 after a
            // post.
            R.id.action_today -> {
                if (viewMode === ViewMode.BOARD) requireBinding.boardPager.setCurrentItem(
                    0,
                    false
                )
                else requireBinding.agendaList.post({ this.scrollToTop() })
                return true
            }

            R.id.action_picture_attachments -> {
                startActivity(Intent(activity, ImageMetadataActivity::class.java))
                return true
            }

            else -> return false
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips the system-bar update when the fragment has no activity.
        if (activity != null)
            updateSystemBars(requireActivity(), true, surfaceLowColor)
    }

    /**
     * A detail pane counts as having a navigation rail even when isNavigationRailVisible is false,
     * which selects the rail colour scheme in onCreateView.
     */
    override fun getHasNavigationRail(): Boolean {
        return binding?.detailPane != null || isNavigationRailVisible
    }

}
