/*
 * Drives the timetable widgets under Robolectric as a home screen would, then checks what they
 * draw and where their taps lead. Each test stores one weekly timetable with lessons on fixed days
 * around today. It binds a widget with the base class's place and polls the rendered texts with
 * await before acting. Taps go through click, which idles the main looper, and through started,
 * which follows the intent a tap launched. The default time zone is shifted for the whole test
 * instance and put back after each test, so the local clock reads about noon while lessons are
 * judged.
 */
package zalbevik.android.gradehelper.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import formatting.DateFormatters
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import navigation.NavigationItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Hour
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.widgets.agenda.AgendaWeekWorker
import zalbevik.android.gradehelper.widgets.agenda.AgendaWorker
import zalbevik.android.gradehelper.widgets.combo.TimetableComboReceiver
import zalbevik.android.gradehelper.widgets.combo.TimetableComboWorker
import zalbevik.android.gradehelper.widgets.day.TimetableDayWorker
import zalbevik.android.gradehelper.widgets.timetable.TimetableWidgetProvider
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassReceiver
import zalbevik.android.gradehelper.widgets.upcoming.TimetableUpcomingClassWorker

@RunWith(RobolectricTestRunner::class)
class TimetableWidgetsTest : WidgetTest() {
    /**
     * Initialized before the init block changes the default, since initializers and init blocks
     * run in declaration order, so restoreZone puts back the zone the run began with.
     */
    private val zone = TimeZone.getDefault()

    // The widgets read the system clock: in a zone where it is now noon, a class at 23:59 today is still to come.
    init {
        // Worked number: at 05:30:45 UTC the second of day 19845 rounds down to 19800, so the
        // offset is 43200 - 19800 = 23400 s (+06:30) and local time is 12:00:45. Offsets range
        // from -11:59 to +12:00 and are always whole minutes.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(43200 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 * 60)))
    }

    /**
     * Declared after the init block, so this is the date in the shifted zone, which the widgets
     * also treat as today.
     */
    private val today = LocalDate.now()
    /**
     * A weekly timetable in planner "p" that covers every day of the week with a single period;
     * addLesson refers to it as "t" and assigns it to each lesson.
     */
    private val timetable = Timetable(
        "t", "p", "T", null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR, 7, 1, null,
        null, null, null, DayOfWeek.entries, listOf(Hour(1, 480, 525)), null
    )

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Test
    fun upcomingWidgetListsTheNextClassesAndTodaysCount() {
        storeTimetable()
        val id = place(TimetableUpcomingClassReceiver::class.java)
        // Waits until today's count reads 1 of 2 (Maths begun, Physics ahead), then keeps only
        // subject names so the check sees their order across the whole widget.
        val shown = await(id) { it.has("1 of 2 left") }.map { it.toString() }
        assertEquals(listOf("Physics", "Chemistry", "Maths", "Physics"), shown.filter { it in setOf("Maths", "Physics", "Chemistry") })
        // Placing the widget must have queued its worker; at least one of its work records is not
        // cancelled.
        assertTrue(work("TimetableUpcomingClassWorker").any { it.state != WorkInfo.State.CANCELLED })

        addLesson("Biology", 2, 600)
        // Biology is set for tomorrow at 600; the widget shows it only after this reload tap, so
        // the await proves the reload re-read the data.
        click(image(id, R.drawable.ic_reload))
        await(id) { it.has("Biology") }
        click(image(id, R.drawable.ic_plus_circle))
        // The plus icon opens CommitActivity with entity_type 3; -1 would mean the extra is
        // missing.
        assertEquals(3, started(id, CommitActivity::class.java).getIntExtra("entity_type", -1))
        click(text(id, "Next class"))
        assertEquals(NavigationItem.TIMETABLE.identifier, started(id, MainActivity::class.java).getIntExtra("k_override_identifier", -1))

        // Idling runs the disable broadcast's receiver before the check, which needs every work
        // record under the name to be cancelled.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider(TimetableUpcomingClassReceiver::class.java)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(work("TimetableUpcomingClassWorker").all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun comboWidgetPutsTheNextClassOnACardWhenWide() {
        storeTimetable()
        // Bound 300 dp wide through OPTION_APPWIDGET_SIZES; at this width the next-class card is
        // drawn.
        val id = place(TimetableComboReceiver::class.java, width(300f))
        // The card shows Physics and, in its row, Chemistry, which the list beside it shows too.
        await(id) { it.has("1 of 2 left") && it.count { t -> t.toString() == "Chemistry" } == 2 }
        // Exactly one white arrow, the one on the card.
        assertEquals(1, images(root(id), R.drawable.ic_arrow_right_white))
        click(text(id, "Next class"))
        assertEquals(NavigationItem.TIMETABLE.identifier, started(id, MainActivity::class.java).getIntExtra("k_override_identifier", -1))

        // As a launcher does on resize, the options are stored first and then broadcast. At 200 dp
        // the card is gone and Chemistry appears only once, in the list.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, width(200f))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setComponent(provider(TimetableComboReceiver::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, width(200f)))
        val shown = await(id) { it.has("1 of 2 left") && it.count { t -> t.toString() == "Chemistry" } == 1 }.map { it.toString() }
        assertEquals(listOf("Physics", "Chemistry", "Maths", "Physics"), shown.filter { it in setOf("Maths", "Physics", "Chemistry") })
        assertEquals(0, images(root(id), R.drawable.ic_arrow_right_white))
    }

    @Test
    fun dayWidgetShowsADayAndMovesByOne() {
        storeTimetable()
        val id = place(TimetableWidgetProvider::class.java)
        // Header text is the short weekday name, two spaces, a bullet, two spaces, then the label,
        // e.g. "Mon  •  Today".
        fun header(days: Long, label: String) = today.plusDays(days).dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()) + "  •  " + label
        // Today lists Maths and Physics but not tomorrow's Chemistry.
        await(id) { it.has(header(0, "Today")) && it.has("Maths") && it.has("Physics") && !it.has("Chemistry") }
        // Laid out like a home screen's, the list holds its rows as children.
        root(id).apply { measure(exactly(1000), exactly(1000)); layout(0, 0, 1000, 1000) }
        click(text(id, "Maths"))
        assertEquals(NavigationItem.TIMETABLE.identifier, started(id, MainActivity::class.java).getIntExtra("k_override_identifier", -1))
        click(image(id, R.drawable.ic_chevron_left))
        await(id) { it.has(header(-1, "Yesterday")) && it.has("No classes") }
        // Each tap waits for the redraw: a tap on a view that a redraw has replaced is dropped.
        click(image(id, R.drawable.ic_chevron_right))
        await(id) { it.has(header(0, "Today")) && it.has("Maths") }
        click(image(id, R.drawable.ic_chevron_right))
        await(id) { it.has(header(1, "Tomorrow")) && it.has("Chemistry") }
        click(image(id, R.drawable.ic_chevron_right))
        // Two days ahead, the label is the formatted date rather than a relative word.
        await(id) { it.has(header(2, DateFormatters.dateFormatter.format(today.plusDays(2)))) }
    }

    @Test
    fun failedLoadsShowTheErrorViewAndRetry() {
        // Writing text over the database file makes every load fail until the file is deleted.
        val realmFile = app.realmConfig.create(app).file.apply { writeText("not a Realm") }
        val upcoming = place(TimetableUpcomingClassReceiver::class.java)
        val day = place(TimetableWidgetProvider::class.java)
        await(upcoming) { it.has("Retry") }
        await(day) { it.has("Retry") }
        // With the file gone, storeTimetable fills a new database; each widget shows the data only
        // after its own Retry tap.
        realmFile.delete()
        storeTimetable()
        click(text(upcoming, "Retry"))
        await(upcoming) { it.has("1 of 2 left") }
        click(text(day, "Retry"))
        await(day) { it.has("Physics") }
    }

    @Test
    fun eachWidgetWorkerEndsItsThreadWithItsRun() {
        // Executors' default thread factory names its threads pool-N-thread-M; only such threads
        // are counted.
        fun poolThreads() = Thread.getAllStackTraces().keys.filter { it.name.matches(Regex("pool-\\d+-thread-\\d+")) }
        // Threads alive before the workers run are left out of the final check.
        val before = poolThreads()
        AgendaWorker.enqueueOneTime(app, false)
        AgendaWeekWorker.enqueueOneTimeRefresh(app)
        TimetableComboWorker.enqueueOneTimeWork(app)
        TimetableDayWorker.enqueueOneTime(app)
        TimetableUpcomingClassWorker.enqueueOneTime(app)
        // Each worker's unique work name is "Unique" followed by its class's simple name.
        val names = listOf(AgendaWorker::class, AgendaWeekWorker::class, TimetableComboWorker::class, TimetableDayWorker::class, TimetableUpcomingClassWorker::class)
            .map { "Unique" + it.java.simpleName }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms, idling the main looper so callbacks run, until all five works have
        // finished or 20 s have passed.
        while (names.any { name -> work(name).any { !it.state.isFinished } } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        // single() also requires exactly one work record per name.
        assertTrue(names.all { name -> work(name).single().state == WorkInfo.State.SUCCEEDED })
        // Each new pool thread gets up to 2 s to end; any still alive is listed and fails the
        // test.
        assertEquals(emptyList<Thread>(), (poolThreads() - before.toSet()).filter { it.join(2_000); it.isAlive })
    }

    /**
     * Blocks on the future and returns every work record under the unique name, or an empty list
     * when none was enqueued.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** The next activity the widget starts; its lambdas run in Glance's session. */
    private fun started(id: Int, activity: Class<*>): Intent {
        // Pumps for up to 10 s; if no activity starts in that time, the !! below throws.
        var intent: Intent? = null
        pump(id, 10_000) { intent = shadowOf(app).nextStartedActivity; intent != null }
        val name = intent!!.component!!.className
        // A list row acts through Glance's trampoline activity, which the home screen starts.
        if (name.startsWith("androidx.glance")) {
            // Creating the trampoline activity makes it start the real target, so the recursive
            // call reads that next intent.
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).create()
            return started(id, activity)
        }
        assertEquals(activity.name, name)
        return intent!!
    }

    /**
     * Only the width varies; a single size is offered and its height is fixed at 200 dp.
     */
    private fun width(dp: Float) = Bundle().apply {
        putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, arrayListOf(SizeF(dp, 200f)))
    }

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    /**
     * Depth-first, each parent before its children, root included; image and text take the first
     * match in this order and throw if there is none.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun root(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

    private fun image(id: Int, resId: Int) =
        views(root(id)).first { it is ImageView && it.drawable?.let { d -> shadowOf(d).createdFromResId } == resId }

    private fun text(id: Int, text: String) = views(root(id)).first { it is TextView && it.text.toString() == text }

    /** Taps [view] as the home screen does: the nearest view that takes clicks. */
    private fun click(view: View) {
        // Throws NoSuchElementException if neither the view nor any ancestor has a listener;
        // idling then runs whatever the click posted to the main looper.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Planner "p" is inserted and selected first; the timetable and every lesson name "p".
     */
    private fun storeTimetable() = runBlocking {
        app.plannerRepository.insert(Planner("p", "School"))
        app.plannerRepository.select("p")
        app.timetableRepository.replaceAll(listOf(timetable))
        // Maths has begun (00:00), Physics (23:59) has not; Chemistry is tomorrow.
        addLesson("Maths", 0, 0)
        addLesson("Physics", 0, 1439)
        addLesson("Chemistry", 1, 480)
    }

    private fun addLesson(name: String, days: Long, start: Long) = runBlocking {
        // name fills both the first and fourth fields and is what the occurrence refers to, so
        // each lesson name must be new.
        val lesson = Lesson(name, "p", "t", name, 0xFF2196F3.toInt(), null, null, null, null).apply { timetable = this@TimetableWidgetsTest.timetable }
        app.lessonRepository.insertLesson(lesson)
        val date = today.plusDays(days)
        // Weekday index runs from 0 for Monday to 6 for Sunday (dayOfWeek.value - 1). Each
        // occurrence lasts one minute from start, so Physics at 1439 ends at 1440, midnight.
        val occurrence = LessonOccurrence("o$name", name, date, date.dayOfWeek.value - 1, -1, start, start + 1, true, null, null, null)
        app.occurrenceRepository.replaceOccurrences(listOf(occurrence), lesson)
    }
}
