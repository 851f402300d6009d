/*
 * Pairs the list rows with GradingSystem.all by position. Titles become rows, the currently stored
 * system is checked, and a tap writes the tapped entry's enum name, which
 * MyApplication.getGradingSystem reads back through byId, before the screen closes.
 */
package zalbevik.android.gradehelper.utilities.gradehelper

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.utilities.MyApplication

/** Single choice of the grading system; the pick is stored under "grading_system". */
class GradingSystemChooserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val systems = GradingSystem.all
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, systems.map { getString(it.titleRes) })
        // indexOf compares enum entries, so the row checked is the one whose system equals the
        // stored choice.
        list.setItemChecked(systems.indexOf(MyApplication.getGradingSystem(this)), true)
        list.setOnItemClickListener { _, _, position, _ ->
            PreferencesHelper.getPreferences(this).edit { putString("grading_system", systems[position].name) }
            // edit applies without committing, but the in-memory preferences already hold the new
            // name when the next screen reads it.
            finish()
        }
        setContentView(list)
    }
}
