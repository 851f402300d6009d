/*
 * Exercises the simpler list screens, planners, the grading system chooser, image attachments and
 * the agenda widget chooser, plus the parse and format rules of the grading systems. list() takes
 * the first child of each screen's content view as its ListView, and labels() turns its adapter
 * items into their toString values. Screens are built with start, which idles the main looper so
 * their data is loaded before the list is read; taps go through the shadow ListView, and launched
 * screens are checked by the intent they were sent.
 */
package zalbevik.android.gradehelper

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import drive.FakeDriveServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.backup.workers.DriveRestoreWorker
import zalbevik.android.gradehelper.metadata.ImageMetadataActivity
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.settings.PlannersActivity
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystem
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystemChooserActivity
import zalbevik.android.gradehelper.widgets.agenda.AgendaWidgetAddActivity
import java.nio.file.Files
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ShellScreensTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    private fun <T : Activity> start(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun Activity.list() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView

    /**
     * Labels come from the adapter's items, not from the row views.
     */
    private fun ListView.labels() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun plannersAreSelectedByTapAndAddedWithANonEmptyName() = runBlocking {
        app.plannerRepository.insert(Planner("a", "Year 1"))
        app.plannerRepository.insert(Planner("b", "Year 2"))
        val activity = start(PlannersActivity::class.java)
        assertEquals(listOf("Year 1", "Year 2"), activity.list().labels())
        shadowOf(activity.list()).performItemClick(1)
        // Tapping row 1 selects planner b, exposed as plannerRepository.key.
        assertEquals("b", app.plannerRepository.key)

        shadowOf(activity).clickMenuItem(R.id.action_add)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = findEditText(dialog.window!!.decorView)!!
        // OK with the name still empty leaves the dialog showing; the final count of three shows
        // nothing was added by that press.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        name.setText("Year 3")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the insert finish and the list refresh before both are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Year 1", "Year 2", "Year 3"), app.plannerRepository.readAll().map { it.name })
        assertEquals(3, activity.list().adapter.count)
    }

    @Test
    fun restoreStartsTheDriveRestoreWorker() {
        // Any run of the worker goes to an empty stand-in Drive, not to the network.
        val server = FakeDriveServer(Files.createTempDirectory("drive").toFile())
        // The preference drive_root_url is set to the address server.start() returns, and commit()
        // stores it before the screen starts.
        PreferencesHelper.getPreferences(app).edit().putString("drive_root_url", server.start()).commit()
        try {
            shadowOf(start(PlannersActivity::class.java)).clickMenuItem(R.id.action_restore)
            // The restore action enqueues one work request; WorkManager tags each request with its
            // worker's class name, and get() waits for the list of matching infos.
            val work = WorkManager.getInstance(app).getWorkInfosByTag(DriveRestoreWorker::class.java.name).get()
            assertEquals(1, work.size)
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop()
        }
    }

    /**
     * Depth-first search that returns the first EditText found, used for the name field of the
     * add-planner dialog.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun theChosenGradingSystemIsStoredAndReadBack() {
        val activity = start(GradingSystemChooserActivity::class.java)
        assertEquals(GradingSystem.TEN, MyApplication.getGradingSystem(app))
        // The row is located by LETTERS' index in GradingSystem.all, so the test relies on the
        // list showing that collection in the same order; the choice is stored and the screen
        // closes.
        shadowOf(activity.list()).performItemClick(GradingSystem.all.indexOf(GradingSystem.LETTERS))
        assertEquals(GradingSystem.LETTERS, MyApplication.getGradingSystem(app))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun gradingSystemsReadAndWriteOnlyTheirOwnGrades() {
        // TEN trims spaces and takes a comma as the decimal mark, but refuses 11 and letters; it
        // prints 7.5 with a dot.
        assertEquals(7.5f, GradingSystem.TEN.parseGrade(" 7,5 "))
        assertNull(GradingSystem.TEN.parseGrade("11"))
        assertNull(GradingSystem.TEN.parseGrade("B"))
        assertEquals("7.5", GradingSystem.TEN.formatGrade(7.5f))
        // PERCENT reads and writes a trailing percent sign.
        assertEquals(85f, GradingSystem.PERCENT.parseGrade("85%"))
        assertEquals("85%", GradingSystem.PERCENT.formatGrade(85f))
        // LETTERS ignores case, reads b as 3, refuses E and prints 3 back as B.
        assertEquals(3f, GradingSystem.LETTERS.parseGrade("b"))
        assertNull(GradingSystem.LETTERS.parseGrade("E"))
        assertEquals("B", GradingSystem.LETTERS.formatGrade(3f))
        // With no first argument, 6 and 5.5 still get different colours under TEN.
        assertTrue(GradingSystem.TEN.color(null, 6f) != GradingSystem.TEN.color(null, 5.5f))
    }

    @Test
    fun imageAttachmentsAreListedAndOpenInAViewer() {
        app.plannerRepository.insert(Planner("p", "School"))
        val files = listOf("file:///sdcard/board.jpg", "file:///sdcard/notes.pdf")
        app.eventRepository.insert(ExamEvent("e", "p", "Trip", LocalDate.now(), null, null, files, false, false, 0, null, null))
        val activity = start(ImageMetadataActivity::class.java)
        // Only the .jpg attachment is listed, labelled with its event's name and file name; the
        // .pdf is left out.
        assertEquals(listOf("Trip: board.jpg"), activity.list().labels())
        shadowOf(activity.list()).performItemClick(0)
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer intent carries the attachment's URI string unchanged.
        assertEquals(files[0], viewer.dataString)
    }

    @Test
    fun theAgendaWidgetChooserOpensTheEditorOfTheChosenKind() {
        // Rows 0, 1 and 2 open editors of types 4, 5 and 6, the codes the main menu uses for
        // homework, test and event; each pass starts a fresh chooser.
        for ((position, type) in listOf(0 to 4, 1 to 5, 2 to 6)) {
            val activity = start(AgendaWidgetAddActivity::class.java)
            shadowOf(activity.list()).performItemClick(position)
            val editor = shadowOf(activity).nextStartedActivity
            assertEquals(CommitActivity::class.java.name, editor.component?.className)
            assertEquals(type, editor.getIntExtra("entity_type", -1))
        }
    }
}
