/*
 * A fixed set of pages, each a WeekPageFragment that draws seven equal-width day cells for one
 * week. Taps post the day to the activity-scoped AgendaViewModel. The cells follow selectedDate by
 * dimming every day except the selected one.
 */
package agenda

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import common.ConsumableEvent
import formatting.DateFormatters
import java.time.LocalDate
import scheduling.ScheduleUtils
import viewmodel.AgendaViewModel

/** The week strip: a page per week, from the current week on for a year. */
class WeeksPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
    /**
     * 53 pages, where position 0 is the current week and each later page is one week further.
     */
    override fun getItemCount() = 53

    override fun createFragment(position: Int): Fragment = WeekPageFragment().apply { arguments = bundleOf("week" to position) }
}

/** The seven days of a week; tapping one selects it in the agenda. */
class WeekPageFragment : Fragment() {
    private val viewModel: AgendaViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Position 2 gives the week that starts two weeks after this week's start day, taken from
        // the week settings. Today is read when the view is created.
        val start = LocalDate.now().with(ScheduleUtils.getWeekSettings(requireContext()).startOfWeekAdjuster)
            .plusWeeks(requireArguments().getInt("week").toLong())
        val row = LinearLayout(requireContext())
        val days = (0L..6L).map { start.plusDays(it) }.map { day ->
            TextView(requireContext()).apply {
                text = "${DateFormatters.dayOfWeek.format(day)}\n${DateFormatters.dayOfMonth.format(day)}"
                gravity = Gravity.CENTER
                // The tag holds the LocalDate, which the observer below compares by equality with
                // the selected date.
                tag = day
                setOnClickListener { viewModel.dateSelection.value = ConsumableEvent(day) }
                // Zero width with weight 1 splits the row evenly among the seven cells.
                row.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            }
        }
        viewModel.selectedDate.observe(viewLifecycleOwner) { date -> days.forEach { it.alpha = if (it.tag == date) 1f else 0.6f } }
        return row
    }
}
