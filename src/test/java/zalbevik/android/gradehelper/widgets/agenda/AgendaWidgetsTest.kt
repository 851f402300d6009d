/*
 * Checks the two agenda widgets, the day list and the week view, under Robolectric. Stored
 * homework and exams appear under their day headers, and the toggle action marks an event done and
 * strikes it through. Disabling the list widget cancels its worker, and a broken database shows
 * Retry until a reload action finds an empty one. Actions are invoked directly with the widget's
 * Glance id rather than through a tap.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import androidx.glance.action.actionParametersOf
import androidx.work.WorkInfo
import androidx.work.WorkManager
import formatting.DateFormatters
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scheduling.ScheduleUtils
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.widgets.WidgetTest

@RunWith(RobolectricTestRunner::class)
class AgendaWidgetsTest : WidgetTest() {
    private val today = LocalDate.now()

    @Test
    fun agendaWidgetListsTheComingDaysAndTogglesAnEvent() {
        store(homework("h1", "Read chapter 3", today), event("e1", "Museum trip", today.plusDays(1)),
            homework("h2", "Essay", today.plusDays(3)))
        val id = place(AgendaWidgetProvider::class.java)
        val shown = await(id) { it.has("Essay") }.map { it.toString() }
        val later = DateFormatters.dayFormatter.format(today.plusDays(3))
        // Matched by prefix, so a header only has to begin with its day label and bullet.
        for (text in listOf("Today •", "Read chapter 3", "Tomorrow •", "Museum trip", "$later •")) {
            assertTrue("$text in $shown", shown.any { it.startsWith(text) })
        }
        runBlocking { AgendaToggleAction().onAction(app, glanceId(id), actionParametersOf(AgendaToggleAction.eventIdKey to "h1")) }
        // The toggle writes a completion timestamp to the stored event; the redraw follows.
        assertNotNull((stored("h1") as LessonEvent).timestamp)
        // After the redraw, the same title carries a StrikethroughSpan.
        await(id) { texts -> texts.any { it.toString() == "Read chapter 3" && struck(it) } }

        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider(AgendaWidgetProvider::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AgendaWorker").get()
        // isNotEmpty keeps all() from passing on an empty list.
        assertTrue(work.isNotEmpty() && work.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun agendaWidgetShowsTheErrorThenTheEmptyMessage() {
        val realmFile = app.realmConfig.create(app).file.apply { writeText("not a Realm") }
        val id = place(AgendaWidgetProvider::class.java)
        await(id) { it.has(app.getString(R.string.label_retry)) }
        realmFile.delete()
        // With the file deleted, the reload action opens a new, empty database, so the empty
        // message follows.
        runBlocking { AgendaInfoReloadOnceAction().onAction(app, glanceId(id), actionParametersOf()) }
        await(id) { it.has(app.getString(R.string.home_today_events_empty)) }
    }

    @Test
    fun weekWidgetShowsTheWeekAndTheSelectedDay() {
        // The first day of the week on or before today, taken from the app's week settings.
        val weekStart = today.with(TemporalAdjusters.previousOrSame(ScheduleUtils.getWeekSettings(app).firstDayOfWeek))
        store(homework("h1", "Read chapter 3", today),
            event("e1", "Museum trip", if (today == weekStart) today.plusDays(1) else weekStart))
        val id = place(AgendaWeekWidgetProvider::class.java)
        val shown = await(id) { it.has("Read chapter 3") }.map { it.toString() }
        assertTrue(DateFormatters.monthYear.format(weekStart) in shown)
        (0L..6L).forEach { assertTrue(DateFormatters.dayOfWeek.format(weekStart.plusDays(it)) in shown) }
        // Only the selected day, today, lists its events, so the exam's title is absent.
        assertFalse("Museum trip" in shown)
        // Counts views drawn from ic_circle; two are expected, with events on two different days
        // of the week.
        assertEquals(2, images(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), R.drawable.ic_circle))

        runBlocking { AgendaWeekToggleAction().onAction(app, glanceId(id), actionParametersOf(AgendaWeekToggleAction.eventIdKey to "h1")) }
        assertNotNull((stored("h1") as LessonEvent).timestamp)
        await(id) { texts -> texts.any { it.toString() == "Read chapter 3" && struck(it) } }
    }

    @Test
    fun weekWidgetShowsTheErrorThenNoEvents() {
        val realmFile = app.realmConfig.create(app).file.apply { writeText("not a Realm") }
        val id = place(AgendaWeekWidgetProvider::class.java)
        await(id) { it.has(app.getString(R.string.label_retry)) }
        realmFile.delete()
        runBlocking { AgendaWeekInfoReloadOnceAction().onAction(app, glanceId(id), actionParametersOf()) }
        await(id) { it.has("No events") }
    }

    private fun homework(id: String, title: String, date: LocalDate) =
        LessonEvent(id, "p", title, date, null, null, null, false, false, null, null)

    private fun event(id: String, title: String, date: LocalDate) =
        ExamEvent(id, "p", title, date, null, null, null, false, false, 0xFF2196F3.toInt(), null, null)

    private fun store(vararg events: AgendaEvent) {
        app.plannerRepository.insert(Planner("p", "School"))
        app.plannerRepository.select("p")
        events.forEach { app.eventRepository.insert(it) }
    }

    /**
     * Reads from planner "p", where store put every event.
     */
    private fun stored(id: String) = runBlocking { app.eventRepository.getEntry("p", id) }

    /**
     * A plain String has no spans, so it counts as not struck.
     */
    private fun struck(text: CharSequence) =
        text is Spanned && text.getSpans(0, text.length, StrikethroughSpan::class.java).isNotEmpty()
}
