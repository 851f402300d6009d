package zalbevik.android.gradehelper.widgets.agenda

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import formatting.DateFormatters
import java.time.Duration
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scheduling.ScheduleUtils
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class AgendaWidgetsTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val today = LocalDate.now()

    @Before
    fun freshWorkManager() {
        dropWorkManager()
        WorkManager.initialize(app, Configuration.Builder().build())
    }

    /** WorkManager keeps its instance in static fields, which outlive each test's application. */
    @After
    fun dropWorkManager() {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun agendaWidgetListsTheComingDaysAndTogglesAnEvent() {
        store(homework("h1", "Read chapter 3", today), event("e1", "Museum trip", today.plusDays(1)),
            homework("h2", "Essay", today.plusDays(3)))
        val id = place(AgendaWidgetProvider::class.java)
        val shown = await(id) { it.has("Essay") }.map { it.toString() }
        val later = DateFormatters.dayFormatter.format(today.plusDays(3))
        for (text in listOf("Today •", "Read chapter 3", "Tomorrow •", "Museum trip", "$later •")) {
            assertTrue("$text in $shown", shown.any { it.startsWith(text) })
        }
        runBlocking { AgendaToggleAction().onAction(app, glanceId(id), actionParametersOf(AgendaToggleAction.eventIdKey to "h1")) }
        assertNotNull((stored("h1") as LessonEvent).timestamp)
        await(id) { texts -> texts.any { it.toString() == "Read chapter 3" && struck(it) } }

        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider(AgendaWidgetProvider::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("AgendaWorker").get()
        assertTrue(work.isNotEmpty() && work.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun agendaWidgetShowsTheErrorThenTheEmptyMessage() {
        val realmFile = app.realmConfig.create(app).file.apply { writeText("not a Realm") }
        val id = place(AgendaWidgetProvider::class.java)
        await(id) { it.has(app.getString(R.string.label_retry)) }
        realmFile.delete()
        runBlocking { AgendaInfoReloadOnceAction().onAction(app, glanceId(id), actionParametersOf()) }
        await(id) { it.has(app.getString(R.string.home_today_events_empty)) }
    }

    @Test
    fun weekWidgetShowsTheWeekAndTheSelectedDay() {
        val weekStart = today.with(TemporalAdjusters.previousOrSame(ScheduleUtils.getWeekSettings(app).firstDayOfWeek))
        store(homework("h1", "Read chapter 3", today),
            event("e1", "Museum trip", if (today == weekStart) today.plusDays(1) else weekStart))
        val id = place(AgendaWeekWidgetProvider::class.java)
        val shown = await(id) { it.has("Read chapter 3") }.map { it.toString() }
        assertTrue(DateFormatters.monthYear.format(weekStart) in shown)
        (0L..6L).forEach { assertTrue(DateFormatters.dayOfWeek.format(weekStart.plusDays(it)) in shown) }
        assertFalse("Museum trip" in shown)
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

    private fun stored(id: String) = runBlocking { app.eventRepository.getEntry("p", id) }

    private fun provider(receiver: Class<out GlanceAppWidgetReceiver>) = ComponentName(app, receiver)

    private fun glanceId(id: Int) = GlanceAppWidgetManager(app).getGlanceIdBy(id)

    /** Binds a widget as a home screen does; once Glance lists it, its provider is enabled. */
    private fun place(receiver: Class<out GlanceAppWidgetReceiver>): Int {
        val awm = AppWidgetManager.getInstance(app)
        val info = AppWidgetProviderInfo().apply {
            provider = provider(receiver)
            initialLayout = R.layout.glance_default_loading_layout
        }
        shadowOf(awm).addInstalledProvider(info)
        shadowOf(awm).setAllowedToBindAppWidgets(true)
        // A fresh view per update: reapplied views drop Glance's list items.
        shadowOf(awm).setAlwaysRecreateViewsDuringUpdate(true)
        // Glance keeps each widget's state store for the whole run, so ids are never reused.
        val id = ++lastId
        assertTrue(awm.bindAppWidgetIdIfAllowed(id, info.provider))
        // Glance's own update broadcast reaches only this receiver (APPWIDGET_UPDATE reaches all).
        val update = Intent(GlanceAppWidgetReceiver.ACTION_DEBUG_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        val widget = receiver.getDeclaredConstructor().newInstance().glanceAppWidget.javaClass
        // Glance notes the receiver while it draws, and drops the note if the drawing ends first.
        var tries = 0
        do app.sendBroadcast(update)
        while (pump(id, 3_000) { runBlocking { GlanceAppWidgetManager(app).getGlanceIds(widget) }.isNotEmpty() } == null && ++tries < 5)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider))
        return id
    }

    /** Pumps the main looper until the widget's texts satisfy [done]; null after [millis]. */
    private fun pump(id: Int, millis: Long, done: (List<CharSequence>) -> Boolean): List<CharSequence>? {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val shown = texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id) ?: continue)
            if (done(shown)) return shown
        }
        return null
    }

    private fun await(id: Int, done: (List<CharSequence>) -> Boolean) = pump(id, 20_000, done)
        ?: throw AssertionError("widget shows ${shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.let(::texts)}")

    private fun List<CharSequence>.has(text: String) = any { it.toString() == text }

    private fun texts(v: View): List<CharSequence> = when (v) {
        is TextView -> listOf(v.text)
        is AdapterView<*> -> (0 until v.adapter.count).flatMap { texts(v.adapter.getView(it, null, v)) }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun images(v: View, resId: Int): Int = when (v) {
        is ImageView -> if (v.drawable?.let { shadowOf(it).createdFromResId } == resId) 1 else 0
        is ViewGroup -> (0 until v.childCount).sumOf { images(v.getChildAt(it), resId) }
        else -> 0
    }

    private fun struck(text: CharSequence) =
        text is Spanned && text.getSpans(0, text.length, StrikethroughSpan::class.java).isNotEmpty()

    private companion object {
        var lastId = 1300
    }
}
