package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.activity.addCallback
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import preferences.PreferencesHelper
import scheduling.ScheduleUtils
import viewmodel.TimetableCommitViewModel
import zalbevik.android.gradehelper.R

/** The timetable settings' week-names page: one name per week of the rotation, kept in the app's preferences. */
class WeekNamesFragment : Fragment() {
    // The settings page made it, with the rotation's number of weeks as edited there
    private val viewModel: TimetableCommitViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val prefs = PreferencesHelper.getPreferences(context)
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        repeat(viewModel.numberOfWeeks.value ?: 0) { index ->
            content.addView(EditText(context).apply {
                hint = getString(R.string.timetable_week_format, (index + 1).toString())
                setText(prefs.getString(ScheduleUtils.weekNameKey(index), null))
                doAfterTextChanged { prefs.edit().putString(ScheduleUtils.weekNameKey(index), it.toString()).apply() }
            })
        }
        // Back returns to the settings; this callback comes after the activity's, so it is asked first
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) { findNavController().popBackStack() }
        return content
    }
}
