/*
 * Shows the current week of the selected planner's timetable in a TimetableLayout. On each resume,
 * showWeek works out the seven dates from the week-start setting, loads each day's entries through
 * loadWeek, fills the day headers and passes the labels to the layout. A tapped entry's day and
 * row index into that same loaded week to open the lesson editor, and the menu opens the timetable
 * editor. binding exists only between onCreateView and onDestroyView, so showWeek reads it only
 * after its suspending load.
 */
package zalbevik.android.gradehelper.presentation.timetable

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.quarotro.PlannerViewModel
import app.quarotro.PlannerViewModelFactory
import app.timetable.EntryProvider
import app.timetable.TimetableEntry
import app.ui.binding.TimetableWeekPagerBinding
import entity.openPlannerEntity
import formatting.DateFormatters
import ik.BaseRepository.DataSource
import java.time.LocalDate
import kotlinx.coroutines.launch
import model.LessonWrapper
import scheduling.ScheduleUtils
import zalbevik.android.gradehelper.BaseFragment
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The timetable section: this week's days with the lessons of the selected timetable. Tapping a
 * lesson opens its editor; the menu edits the timetable.
 */
class TimetableFragment : BaseFragment() {

    /**
     * Null outside the view's lifetime.
     */
    private var binding: TimetableWeekPagerBinding? = null

    /**
     * Activity-scoped, so it is shared with other fragments of the activity that ask for it the
     * same way.
     */
    private val plannerViewModel: PlannerViewModel by activityViewModels {
        val app = requireActivity().application as MyApplication
        PlannerViewModelFactory(
            app, app.plannerRepository, app.eventRepository, app.timetableRepository,
            app.subjectRepository, app.lessonRepository, app.teacherRepository
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = TimetableWeekPagerBinding.inflate(inflater, container, false)
        binding = b
        // The menu provider is removed automatically when the view's lifecycle ends.
        requireActivity().addMenuProvider(menuProvider, viewLifecycleOwner)
        return b.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so that the destroyed views are not kept alive.
        binding = null
    }

    // Read again on every resume, so edits made in CommitActivity or PlannersActivity show.
    override fun onResume() {
        super.onResume()
        // The view's lifecycle scope cancels the load if the view goes away first.
        viewLifecycleOwner.lifecycleScope.launch { showWeek() }
    }

    private suspend fun showWeek() {
        // Today, moved by the week settings' adjuster, gives the date of the first of the seven
        // columns.
        val start = LocalDate.now().with(ScheduleUtils.getWeekSettings(requireContext()).startOfWeekAdjuster)
        val days = (0L..6L).map { start.plusDays(it) }
        // binding is read only after this suspending load, because the view may have been
        // destroyed in the meantime.
        val week = loadWeek(days)
        val b = binding ?: return
        val dayNames = listOf(b.dayOfWeek1, b.dayOfWeek2, b.dayOfWeek3, b.dayOfWeek4, b.dayOfWeek5, b.dayOfWeek6, b.dayOfWeek7)
        val dayNumbers = listOf(b.dayOfMonth1, b.dayOfMonth2, b.dayOfMonth3, b.dayOfMonth4, b.dayOfMonth5, b.dayOfMonth6, b.dayOfMonth7)
        days.forEachIndexed { i, day ->
            dayNames[i].text = DateFormatters.dayOfWeek.format(day)
            dayNumbers[i].text = DateFormatters.dayOfMonth.format(day)
        }
        // Labels keep the same day and row order as week, so the indices passed to the click
        // listener match.
        b.timetableLayout.setEntries(week.map { entries -> entries.map(::label) })
        // The listener captures this week's list; the next showWeek replaces it along with the
        // entries.
        b.timetableLayout.setOnEntryClickListener { day, index ->
            openPlannerEntity(this, bundleOf("entity_type" to 3, "entity_id" to week[day][index].lesson.id))
        }
    }

    /** Each day's entries of the selected timetable, in slot order; empty days without one. */
    private suspend fun loadWeek(days: List<LocalDate>): List<List<TimetableEntry>> {
        val app = requireActivity().application as MyApplication
        // With no planner or no timetable, each of the seven days stays empty.
        val planner = plannerViewModel.loadPlanner()
        val timetable = planner?.let { app.timetableRepository.getTimetable(it.id) }
            ?: return days.map { emptyList() }
        // Lessons and hours are read from local data only.
        val lessons = app.lessonRepository.getLessons(planner.id, DataSource.LOCAL)
        val hours = app.timetableRepository.getHours(timetable.id, DataSource.LOCAL)
        val sortMode = EntryProvider.getSortMode(app)
        // One lookup per date, all with the same hours, lessons and sort mode.
        return days.map { EntryProvider.getEntriesForDate(hours, it, timetable, lessons, sortMode) }
    }

    private fun label(entry: TimetableEntry): String {
        val time = LessonWrapper(entry.lesson, entry.date, entry.time, entry.endTime).getStartHourString(requireContext())
        // The lesson's name is used, or else its subject's name; empty parts are dropped, so a
        // lesson without a start time shows only its name.
        return listOf(entry.lesson.name ?: entry.lesson.subject?.name.orEmpty(), time)
            .filter { it.isNotEmpty() }.joinToString("\n")
    }

    private val menuProvider = object : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            menuInflater.inflate(R.menu.menu_timetable, menu)
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            if (menuItem.itemId != R.id.action_edit_timetable) return false
            // Entity type 8 opens the timetable editor.
            openPlannerEntity(this@TimetableFragment, bundleOf("entity_type" to 8))
            return true
        }
    }
}
