package zalbevik.android.gradehelper.presentation.commit.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import preferences.PreferencesHelper
import scheduling.ScheduleUtils
import viewmodel.TimetableCommitViewModel
import zalbevik.android.gradehelper.R

/**
 * The timetable settings' week-names dialog, over the settings page so that its view and typed name stay:
 * one name per week of the rotation, kept in the app's preferences. Back or a tap outside closes it.
 */
class WeekNamesFragment : DialogFragment() {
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
        return content
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The same value again makes the settings page work out its summary with the new names
        viewModel.numberOfWeeks.value?.let(viewModel::setNumberOfWeeks)
    }
}
