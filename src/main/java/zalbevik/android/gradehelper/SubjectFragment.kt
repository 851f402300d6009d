/*
 * Shows the subject held by the activity-scoped SubjectViewModel as a ListView with a name header
 * and one text row per mark. The rows are rebuilt on every marks update. Rows come after the
 * header, so taps subtract one to index the marks list.
 */
package zalbevik.android.gradehelper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.sheets.GradeDetailFragment
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import viewmodel.SubjectViewModel
import viewmodel.SubjectViewModelFactory
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * The subject the activity's SubjectViewModel has open: its name and marks; tapping a mark opens
 * its grade sheet. SubjectActivity's content, and the Subjects section's detail pane.
 */
class SubjectFragment : Fragment() {
    /**
     * activityViewModels shares the host activity's instance, so the subject opened there is what
     * this fragment shows. The factory only runs if no instance exists yet.
     */
    private val viewModel: SubjectViewModel by activityViewModels {
        SubjectViewModelFactory(requireActivity().application as MyApplication)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = ListView(context)
        val name = TextView(context).apply { setPadding(48, 48, 48, 24); textSize = 22f }
        list.addHeaderView(name, null, false)
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        viewModel.subject.observe(viewLifecycleOwner) { name.text = it?.name }
        viewModel.marks.observe(viewLifecycleOwner) { marks ->
            val system = MyApplication.getGradingSystem(context)
            adapter.clear()
            // Each row is the grade text, two spaces, the category title, two spaces, then the
            // date in the locale's medium style. Without a grading system the grade part is blank.
            adapter.addAll(marks.map {
                "${system?.formatGrade(it.value.toFloat()) ?: ""}  ${getString(it.category.titleRes)}  " +
                    it.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
            })
            // Set again on each update so it indexes the newest marks list. Position 1, the first
            // row after the header, opens marks[0].
            list.setOnItemClickListener { _, _, position, _ ->
                GradeDetailFragment().apply { saveGrade(marks[position - 1]) }.show(childFragmentManager, null)
            }
        }
        return list
    }
}
