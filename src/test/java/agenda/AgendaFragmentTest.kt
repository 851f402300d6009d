/*
 * Robolectric tests that drive MainActivity opened on its agenda section. Each test stores planner
 * "p" and agenda events through the application's repositories, launches the activity, then checks
 * the list, the view modes, the date strip, the actions sheet, the filter sheet and the menu.
 * Helpers build the three event kinds dated relative to today, run the main looper for a second so
 * coroutines and dialogs settle, and find rows by title. Events are read back from storage with
 * stored() to check what the UI actions wrote.
 */
package agenda

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import ik.EventRepo
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import navigation.NavigationItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import preferences.PreferencesHelper
import sheets.EventActionsSheet
import sheets.EventActionsSheet.Action
import viewmodel.AgendaViewModel
import viewmodel.AgendaViewModel.Filter
import viewmodel.AgendaViewModel.ListType
import viewmodel.AgendaViewModel.ViewMode
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.metadata.ImageMetadataActivity
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.utilities.MyApplication

/**
 * Robolectric supplies the Android framework on the JVM, including the application object and the
 * main looper.
 */
@RunWith(RobolectricTestRunner::class)
class AgendaFragmentTest {
    /**
     * The cast holds because Robolectric creates the manifest's application class.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * Every event date is an offset from this, so the tests hold on whatever day they run.
     */
    private val today = LocalDate.now()

    /**
     * A homework, entity_type 4 in the editor, due days from today; its id doubles as the title
     * that row() searches for.
     */
    private fun homework(id: String, days: Long, attachments: List<String>? = null) =
        LessonEvent(id, "p", id, today.plusDays(days), null, null, attachments, false, false, null, null)

    /**
     * A test, entity_type 5, with no location.
     */
    private fun test(id: String, days: Long) = TaskEvent(id, "p", id, today.plusDays(days), null, null, null, false, false, null)

    /**
     * An event, entity_type 6, whose location "Room 1" is what the shared text must end with.
     */
    private fun event(id: String, days: Long) =
        ExamEvent(id, "p", id, today.plusDays(days), "Room 1", null, null, false, false, 0, null, null)

    /**
     * Runs the main-thread tasks due within the next second; called after each UI step so posted
     * work and loads finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** MainActivity on its agenda section, over planner "p" (unless [planner] is false) with [events]. */
    private fun start(vararg events: AgendaEvent, planner: Boolean = true): MainActivity {
        // Stored before the activity starts, so its first load already sees the planner and
        // events.
        if (planner) app.plannerRepository.insert(Planner("p", "P"))
        events.forEach { app.eventRepository.insert(it) }
        // The extra makes MainActivity open on the agenda section.
        val intent = Intent(app, MainActivity::class.java).putExtra("k_override_identifier", NavigationItem.AGENDA.identifier)
        // setup runs the activity through create, start and resume; idle then lets the agenda
        // load.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Reads straight from storage, not the UI; the !! fails the test if the event is gone.
     */
    private fun stored(id: String) = runBlocking { app.eventRepository.getEntry("p", id) }!!

    private val MainActivity.list get() = findViewById<RecyclerView>(R.id.agenda_list)
    /**
     * single() fails the test unless exactly one AgendaFragment is attached.
     */
    private val MainActivity.agenda get() = supportFragmentManager.fragments.filterIsInstance<AgendaFragment>().single()
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Only rows that are laid out are children, so the row must be on screen; first() throws
     * otherwise.
     */
    private fun MainActivity.row(title: String) =
        list.children.first { it.findViewById<TextView?>(R.id.title)?.text == title }

    /**
     * Robolectric removes the intent it returns, so each call yields the next activity started.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity

    /** Taps the check of the event [title], then [action] in the actions sheet. */
    private fun MainActivity.act(title: String, action: Action, before: () -> Unit = {}) {
        row(title).findViewById<View>(R.id.check).performClick()
        idle()
        // Runs while the sheet is open, so a test can change stored data between opening the sheet
        // and choosing an action.
        before()
        // last() takes the newest sheet in case an earlier one is still in the fragment list.
        val sheet = supportFragmentManager.fragments.filterIsInstance<EventActionsSheet>().last()
        val list = (sheet.dialog as MaterialDialog).getRecyclerView()
        // The sheet's rows follow Action's declaration order, so ordinal is the adapter position;
        // scrolling first makes sure that holder is bound.
        list.scrollToPosition(action.ordinal)
        idle()
        list.findViewHolderForAdapterPosition(action.ordinal)!!.itemView.performClick()
        idle()
    }

    @Test
    fun viewModesShowTheEventsByDateAndTheEmptyStateWithoutEvents() {
        val activity = start(homework("h", 1), test("t", 3), event("e", 1), homework("past", -1))
        val adapter = activity.list.adapter as AgendaListAdapter
        assertEquals(6, adapter.itemCount) // two headers, three events, the completed row
        // Positions 0 to 4 are the header of day +1, its homework and event, then the header of
        // day +3 and its test; the past homework sits in the completed row.
        assertEquals(listOf(today.plusDays(1), today.plusDays(1), today.plusDays(1), today.plusDays(3), today.plusDays(3)),
            (0..4).map { adapter.getDateAt(it) })
        // The default mode shows the week strip, not the card used by list mode.
        assertTrue(activity.visible(R.id.weeks_pager) && !activity.visible(R.id.selection_card))
        val viewModel = ViewModelProvider(activity)[AgendaViewModel::class.java]
        viewModel.setFilter(Filter(viewMode = ViewMode.LIST))
        idle()
        assertTrue(activity.visible(R.id.selection_card) && !activity.visible(R.id.weeks_pager))
        assertEquals("All", activity.findViewById<TextView>(R.id.list_title).text)
        viewModel.setFilter(Filter(viewMode = ViewMode.BOARD))
        idle()
        val board = activity.findViewById<ViewPager2>(R.id.board_pager)
        assertTrue(activity.visible(R.id.board_pager) && !activity.visible(R.id.agenda_list))
        assertEquals(2, board.adapter!!.itemCount)
        assertEquals(2, activity.findViewById<ViewGroup>(R.id.board_pager_dots).childCount)
        val pages = activity.agenda.childFragmentManager.fragments.filterIsInstance<BoardPageFragment>()
        assertEquals(setOf(3, 4), pages.map { (it.view as RecyclerView).adapter!!.itemCount }.toSet())
        assertTrue(!activity.visible(R.id.empty_state))
        // An empty snapshot removes every event; the empty state must appear without restarting
        // the activity.
        runBlocking { app.eventRepository.replaceAll(EventRepo.Snapshot(emptyList(), emptyList())) }
        idle()
        assertTrue(activity.visible(R.id.empty_state))
    }

    @Test
    fun scrollingMovesTheDateStripAndTitleAndTappingADayScrollsToIt() {
        // Making today the first day of the week puts today+35 exactly five strip pages after
        // today's week.
        PreferencesHelper.getPreferences(app).edit().putString("pref_first_day", "${today.dayOfWeek.value}").commit()
        val far = today.plusWeeks(5)
        // Eight homework each on days 0, 3 and 35 make the list long enough to scroll and give
        // each date a header.
        val activity = start(*(1..8).flatMap { listOf(homework("a$it", 0), homework("b$it", 3), homework("c$it", 35)) }.toTypedArray())
        val layout = activity.list.layoutManager as LinearLayoutManager
        activity.findViewById<View>(R.id.weeks_pager).findViewWithTag<View>(today.plusDays(3)).performClick()
        idle()
        // The header of day 0 is at 0 with its eight rows at 1 to 8, so the header of day +3 is at
        // 9.
        assertEquals(9, layout.findFirstVisibleItemPosition()) // the header of today + 3
        // Scrolling far past the end brings the last date, today+35, to the top, so it becomes the
        // selected date.
        activity.list.scrollBy(0, 100_000)
        idle()
        val viewModel = ViewModelProvider(activity)[AgendaViewModel::class.java]
        assertEquals(far, viewModel.selectedDate.value)
        assertEquals(5, activity.findViewById<ViewPager2>(R.id.weeks_pager).currentItem)
        // The toolbar title adds the year only when that date falls in another year.
        val month = far.format(DateTimeFormatter.ofPattern(if (far.year == today.year) "MMMM" else "MMMM yyyy"))
        assertEquals(month, activity.supportActionBar!!.title)
    }

    @Test
    fun tappingAnEventOpensItsEditor() {
        val activity = start(homework("h", 1), test("t", 1), event("e", 1))
        // Each kind must open CommitActivity with its own id and its entity_type number.
        for ((title, type) in listOf("h" to 4, "t" to 5, "e" to 6)) {
            activity.row(title).performClick()
            idle()
            val started = activity.started()
            assertEquals(CommitActivity::class.java.name, started.component!!.className)
            assertEquals(title to type, started.getStringExtra("entity_id") to started.getIntExtra("entity_type", -1))
        }
    }

    @Test
    fun theActionsSheetEditsSharesAndShowsAttachments() {
        val activity = start(homework("h", 1, listOf("content://files/1")), test("t", 1), event("e", 2))
        // EDIT sends the same extras as tapping the row.
        activity.act("t", Action.EDIT)
        assertEquals("t" to 5, activity.started().let { it.getStringExtra("entity_id") to it.getIntExtra("entity_type", -1) })
        activity.act("e", Action.SHARE)
        val send = activity.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text starts with the title and ends with the location.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.let { it.startsWith("e\n") && it.endsWith("\nRoom 1") })
        activity.act("h", Action.ATTACHMENTS)
        // The attachments dialog is then the agenda's only child fragment.
        val attachments = activity.agenda.childFragmentManager.fragments.single().let { (it as DialogFragment).dialog as MaterialDialog }
        attachments.getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping an attachment opens an activity on its URI.
        assertEquals("content://files/1", activity.started().dataString)
    }

    @Test
    fun theActionsSheetCompletesArchivesAndDeletesAfterConfirming() {
        val activity = start(homework("h", 1), test("t", 1), event("e", 2))
        activity.act("h", Action.DONE)
        // DONE sets the homework's timestamp.
        assertNotNull((stored("h") as LessonEvent).timestamp)
        activity.act("e", Action.ARCHIVE)
        assertTrue(stored("e").archived)
        // After completing h and archiving e, only t remains in the default list.
        assertEquals(listOf("t"), activity.list.children.mapNotNull { it.findViewById<TextView?>(R.id.title)?.text }.toList())
        activity.act("t", Action.DELETE)
        // DELETE only asks; nothing is deleted until the positive button is pressed.
        assertTrue(!stored("t").isDeleted)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(stored("t").isDeleted)
        // With all three events done, archived or deleted, the default filter leaves nothing to
        // show.
        assertTrue(activity.visible(R.id.empty_state))
        // Showing completed events brings the done homework back so its check can be tapped.
        ViewModelProvider(activity)[AgendaViewModel::class.java].setFilter(Filter(showCompleted = true))
        idle()
        activity.row("h").findViewById<View>(R.id.check).performClick() // a done event's check restores it
        idle()
        assertNull((stored("h") as LessonEvent).timestamp)
    }

    @Test
    fun theMenuFiltersJumpsToTodayAndOpensPictureAttachments() {
        // Twenty homework on consecutive days make the list long enough that jumping to today has
        // to scroll.
        val activity = start(*(1..20).map { homework("h$it", it.toLong()) }.toTypedArray(), test("t", 2))
        shadowOf(activity).clickMenuItem(R.id.action_filter)
        idle()
        val sheet = activity.agenda.childFragmentManager.fragments.filterIsInstance<FilterSheet>().single()
        val dialog = sheet.dialog as MaterialDialog
        val content = dialog.getCustomView() as ViewGroup
        (content.getChildAt(0) as RadioGroup).getChildAt(1).performClick()
        (content.getChildAt(1) as RadioGroup).getChildAt(2).performClick()
        (content.getChildAt(2) as CheckBox).performClick()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        val viewModel = ViewModelProvider(activity)[AgendaViewModel::class.java]
        // The three clicks must turn on completed events, list mode and tests only.
        assertEquals(Filter(true, ViewMode.LIST, ListType.TESTS), viewModel.filter.value)
        assertEquals(3, activity.list.adapter!!.itemCount)
        viewModel.setFilter(Filter())
        idle()
        // Scrolls away from the top so that the today action has to bring position 0 back.
        activity.list.scrollBy(0, 100_000)
        shadowOf(activity).clickMenuItem(R.id.action_today)
        idle()
        assertEquals(0, (activity.list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
        shadowOf(activity).clickMenuItem(R.id.action_picture_attachments)
        assertEquals(ImageMetadataActivity::class.java.name, activity.started().component!!.className)
    }

    @Test
    fun withoutAPlannerTheEmptyStateShows() {
        // With no planner stored, the agenda shows its empty state.
        assertTrue(start(planner = false).visible(R.id.empty_state))
    }

    @Test
    fun aFailedArchiveShowsAnError() {
        val activity = start(event("e", 1))
        // Removing every event while the sheet is open leaves ARCHIVE nothing to archive, so it
        // must show the generic error toast.
        activity.act("e", Action.ARCHIVE) {
            runBlocking { app.eventRepository.replaceAll(EventRepo.Snapshot(emptyList(), emptyList())) }
        }
        assertEquals(app.getString(R.string.message_error), ShadowToast.getTextOfLatestToast())
    }
}
