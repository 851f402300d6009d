/*
 * Lists three choices and, on a tap, starts CommitActivity with that choice's entity_type number,
 * then closes. The number is the first element of each pair in choices, and the row text is the
 * second.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R

/** Started by the agenda widget's "+": choose homework, test or event, then edit it. */
class AgendaWidgetAddActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // entity_type of each choice: 4 homework, 5 test, 6 event.
        val choices = listOf(4 to R.string.widget_add_homework, 5 to R.string.widget_add_test, 6 to R.string.widget_add_event)
        val list = ListView(this)
        // Rows follow the order of choices, so the tapped position indexes straight into it.
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, choices.map { getString(it.second) })
        list.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(this, CommitActivity::class.java).putExtra("entity_type", choices[position].first))
            // Finishing means going back from the editor returns to what was under this screen,
            // not to this chooser.
            finish()
        }
        setContentView(list)
    }
}
