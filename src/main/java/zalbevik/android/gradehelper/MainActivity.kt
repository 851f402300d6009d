/*
 * Hosts the sections behind a bottom navigation bar and starts editors, dialogs and sheets from
 * the options menu. Each NavigationItem becomes one bar entry whose item id is its identifier.
 * Selecting an entry, by tap or by setting selectedItemId, maps the id back to the enum and swaps
 * a new fragment into main_container. The intent extra picks the section at first creation and on
 * each new intent.
 */
package zalbevik.android.gradehelper

import agenda.AgendaFragment
import adapter.SubjectListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.sheets.AppStoreQrSheet
import app.sheets.AttendanceLimitDialog
import app.sheets.HelpFeedbackDialogFactory
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.google.android.material.bottomnavigation.BottomNavigationView
import extensions.createDialogBehavior
import navigation.NavigationItem
import zalbevik.android.gradehelper.presentation.timetable.TimetableFragment
import zalbevik.android.gradehelper.settings.PlannersActivity

/**
 * The launcher: a bottom navigation over the [NavigationItem] sections. The Int extra
 * "k_override_identifier" (sent by the widgets) opens the section with that identifier.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var navigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        navigation = findViewById(R.id.bottom_navigation)
        // The menu order is the enum ordinal, so bar entries follow the declaration order of
        // NavigationItem.
        NavigationItem.entries.forEach { navigation.menu.add(Menu.NONE, it.identifier, it.ordinal, it.titleRes) }
        // Every item id was added from an entry, so first always finds a match; returning true
        // lets the bar mark the tapped item selected.
        navigation.setOnItemSelectedListener { item ->
            NavigationItem.entries.first { it.identifier == item.itemId }.let(::showSection)
            true
        }
        if (savedInstanceState == null) {
            // Only on first creation, because setting selectedItemId runs the listener, which
            // shows the section. With no extra, or an extra that matches no identifier, TIMETABLE
            // is used.
            navigation.selectedItemId = sectionOf(intent)?.identifier ?: NavigationItem.TIMETABLE.identifier
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls see it. An intent without a known
        // identifier leaves the current section as it is.
        setIntent(intent)
        sectionOf(intent)?.let { navigation.selectedItemId = it.identifier }
    }

    private fun sectionOf(intent: Intent): NavigationItem? {
        // A missing extra reads as 0, which gives null unless some entry's identifier is 0.
        val identifier = intent.getIntExtra("k_override_identifier", 0)
        return NavigationItem.entries.firstOrNull { it.identifier == identifier }
    }

    private fun showSection(item: NavigationItem) {
        val screen: Fragment = when (item) {
            NavigationItem.AGENDA -> AgendaFragment()
            NavigationItem.TIMETABLE -> TimetableFragment()
            NavigationItem.SUBJECTS -> SubjectsFragment()
            NavigationItem.GRADES -> GradesFragment()
        }
        // Each selection builds a new fragment and replace drops the previous one, so no section
        // keeps its screen state across switches.
        supportFragmentManager.commit { replace(R.id.main_container, screen) }
    }

    /** Opens CommitActivity's editor a list row asks for. */
    fun handleAction(action: SubjectListAdapter.Action) {
        // Sends both the row's entity type and its id, unlike openCommit, which sends the type
        // alone.
        startActivity(
            Intent(this, CommitActivity::class.java)
                .putExtra("entity_type", action.entityType).putExtra("entity_id", action.entityId)
        )
    }

    /** Opens CommitActivity's edit screen for a new entity of [entityType]. */
    private fun openCommit(entityType: Int) {
        startActivity(Intent(this, CommitActivity::class.java).putExtra("entity_type", entityType))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_options, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Entity type codes passed here: 0 mark, 1 attendance, 2 subject, 3 lesson, 4
            // homework, 5 test, 6 event.
            R.id.action_new_mark -> openCommit(0)
            R.id.action_new_attendance -> openCommit(1)
            R.id.action_new_lesson -> openCommit(3)
            R.id.action_new_subject -> openCommit(2)
            R.id.action_new_homework -> openCommit(4)
            R.id.action_new_test -> openCommit(5)
            R.id.action_new_event -> openCommit(6)
            R.id.action_planners -> startActivity(Intent(this, PlannersActivity::class.java))
            R.id.action_help -> HelpFeedbackDialogFactory.createHelpDialog(this, createDialogBehavior(this)).show()
            R.id.action_attendance_limits ->
                AttendanceLimitDialog.createAttendanceLimitDialog(this, createDialogBehavior(this), null).show()
            R.id.action_app_store_qr -> AppStoreQrSheet().show(supportFragmentManager, "app_store_qr")
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item falls through to here and is reported as consumed.
        return true
    }
}
