package zalbevik.android.gradehelper

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import viewmodel.SubjectViewModel
import viewmodel.SubjectViewModelFactory
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * One subject, given by the extra "key_subject": its id, or its name (the grades section sends the
 * name). The title is the subject's name; the content lists its marks of the term "key_term" (a Long;
 * all terms without one).
 */
class SubjectActivity : AppCompatActivity() {
    private val viewModel: SubjectViewModel by viewModels { SubjectViewModelFactory(application as MyApplication) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra("key_subject").orEmpty()
        title = key
        lifecycleScope.launch {
            (application as MyApplication).subjectRepository.find(key)?.let { title = it.name }
        }
        viewModel.open(key, intent.getSerializableExtra("key_term") as? Long)
        if (savedInstanceState == null) supportFragmentManager.commit { add(android.R.id.content, SubjectFragment()) }
    }
}
