/*
 * Shows the planner repository's planners in a single-choice ListView and keeps the planners field
 * in step with the adapter rows, so a row position indexes straight into it. refresh reloads both
 * in a lifecycle coroutine after onCreate and after each insert from the add dialog. The restore
 * menu item only queues a DriveRestoreWorker and does not refresh the list.
 */
package zalbevik.android.gradehelper.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.UUID
import kotlinx.coroutines.launch
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.backup.workers.DriveRestoreWorker
import zalbevik.android.gradehelper.backup.workers.enqueue
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.utilities.MyApplication

/** The planners, the selected one checked: tap selects, the menu adds one or restores a backup. */
class PlannersActivity : AppCompatActivity() {

    /**
     * A getter, so the application is read on each use, but it always returns the one repository
     * that MyApplication builds lazily.
     */
    private val plannerRepository get() = (application as MyApplication).plannerRepository
    private lateinit var list: ListView
    /**
     * Must match the adapter's rows position for position; refresh replaces both together.
     */
    private var planners: List<Planner> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Only stores the selection; the ListView checks the tapped row itself in single-choice
        // mode, so no refresh is needed.
        list.setOnItemClickListener { _, _, position, _ -> plannerRepository.select(planners[position].id) }
        setContentView(list)
        refresh()
    }

    /**
     * Runs in lifecycleScope, so a load still pending when the activity is destroyed is cancelled.
     */
    private fun refresh() = lifecycleScope.launch {
        planners = plannerRepository.readAll()
        val selected = plannerRepository.getPlanner(plannerRepository.key)
        // A new adapter on every refresh replaces the old one rather than updating it.
        list.adapter = ArrayAdapter(this@PlannersActivity, android.R.layout.simple_list_item_single_choice, planners.map { it.name })
        list.setItemChecked(planners.indexOfFirst { it.id == selected?.id }, true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_planners, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> showAddDialog()
            R.id.action_restore -> {
                // Without a saved folder id, the worker is given the string "appDataFolder" as the
                // folder.
                val folderId = PreferencesHelper.getPreferences(this).getString("drive_backup_folder_id", null)
                DriveRestoreWorker.enqueue(this, folderId ?: "appDataFolder")
                // Shown as soon as the work is queued, not when the restore ends.
                Toast.makeText(this, R.string.planners_restore_started, Toast.LENGTH_SHORT).show()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // True marks the add and restore items as handled.
        return true
    }

    private fun showAddDialog() {
        val input = EditText(this)
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.planners_add)
            .setView(input)
            .setPositiveButton(R.string.label_save, null)
            .setNegativeButton(R.string.label_cancel, null)
            .show()
        // Set here, not in the builder, so an empty name keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Trimmed, so a name made only of spaces counts as empty and is rejected.
            val name = input.text.toString().trim()
            if (name.isEmpty()) {
                input.error = getString(R.string.planners_name_required)
            } else {
                dialog.dismiss()
                // Insert and refresh run in the same coroutine, so the list is reloaded only after
                // the new planner, with a random UUID id, is stored.
                lifecycleScope.launch {
                    plannerRepository.insert(Planner(UUID.randomUUID().toString(), name))
                    refresh()
                }
            }
        }
    }
}
