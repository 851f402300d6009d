package zalbevik.android.gradehelper

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * One subject, given by the extra "key_subject": its id, or its name (the grades section sends the
 * name). The title is the subject's name.
 */
class SubjectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra("key_subject").orEmpty()
        title = key
        lifecycleScope.launch {
            (application as MyApplication).subjectRepository.find(key)?.let { title = it.name }
        }
    }
}
