/*
 * Pages a ViewPager2 by date. BoardPagerAdapter keeps the distinct dates of the events it
 * receives. Each BoardPageFragment builds its own list from the activity-scoped AgendaViewModel
 * and keeps only events of its own date. Page ids are epoch days, so a page's fragment is kept as
 * long as its date stays listed. Taps inside a page go to the view model as requests or filter
 * changes.
 */
package agenda

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import common.ConsumableEvent
import java.time.LocalDate
import kotlinx.coroutines.launch
import viewmodel.AgendaViewModel
import zalbevik.android.gradehelper.realm.AgendaEvent

/** The board: a page per date of the listed events. Pages read their events and colours from [AgendaViewModel]. */
class BoardPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    private var dates: List<LocalDate> = emptyList()

    fun update(eventTypes: Map<String?, Int?>, list: List<AgendaEvent?>, hasDetailPane: Boolean) {
        // Dates keep the order they first appear in. Pages are redrawn only when that ordered list
        // changes.
        val dates = list.mapNotNull { it?.date }.distinct()
        if (dates != this.dates) {
            this.dates = dates
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = dates.size

    /**
     * getItemId and containsItem both use the epoch day and must agree, so that a page whose date
     * disappears is dropped.
     */
    override fun getItemId(position: Int) = dates[position].toEpochDay()

    override fun containsItem(itemId: Long) = dates.any { it.toEpochDay() == itemId }

    override fun createFragment(position: Int): Fragment =
        BoardPageFragment().apply { arguments = bundleOf("date" to dates[position].toEpochDay()) }
}

/** One date's events, listed like the agenda list. */
class BoardPageFragment : Fragment() {
    private val viewModel: AgendaViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val date = LocalDate.ofEpochDay(requireArguments().getLong("date"))
        val adapter = AgendaListAdapter(requireContext()).apply {
            setOnEventClickListener { viewModel.eventOpenRequest.value = ConsumableEvent(it) }
            setOnEventCheckListener { viewModel.eventActionsRequest.value = ConsumableEvent(it) }
            // toggleCompleted runs in the fragment's lifecycleScope, so it stops if the fragment
            // is destroyed.
            setOnRestoreListener { lifecycleScope.launch { viewModel.toggleCompleted(it) } }
            setOnFooterClickListener {
                // Flips showCompleted on a copy of the current filter; nothing happens while the
                // filter is null.
                viewModel.filter.value?.let { viewModel.setFilter(it.copy(showCompleted = !it.showCompleted)) }
            }
        }
        // Only changes to events rebuild the page. The filter, types and courses are read at that
        // moment, and null selection highlights no row.
        viewModel.events.observe(viewLifecycleOwner) { list ->
            adapter.update(
                viewModel.filter.value ?: AgendaViewModel.Filter(), viewModel.eventTypes.value.orEmpty(),
                viewModel.courses.value.orEmpty(), list.filter { it?.date == date }, null
            )
        }
        return RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
    }
}
