/*
 * Inflates a name field and waits for the host's "action_key" result. When it arrives, it checks
 * the trimmed name, inserts a new Teacher with a random id and finishes the activity.
 */
package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import java.util.UUID
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.utilities.MyApplication

/** Editor of a new teacher (entity type 7): a name, stored in the selected planner on save. */
class TeacherCommitFragment : BaseCommitFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_commit_teacher, container, false)
        val name = view.findViewById<EditText>(R.id.name_field)
        // The listener is registered on the activity's manager and tied to the view's lifecycle.
        // The action value is ignored, so every action creates a teacher.
        activity?.supportFragmentManager?.setFragmentResultListener("action_key", viewLifecycleOwner) { _, _ ->
            val text = name.text.toString().trim()
            // A name made only of whitespace counts as empty.
            if (text.isEmpty()) {
                Toast.makeText(activity, R.string.error_fill_required_fields, Toast.LENGTH_SHORT).show()
                return@setFragmentResultListener
            }
            (requireActivity().application as MyApplication).teacherRepository.insert(Teacher(UUID.randomUUID().toString(), null, text))
            activity?.finish()
        }
        return view
    }
}
