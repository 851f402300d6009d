package zalbevik.android.gradehelper.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.MyApplication

/** The home screen of the widget tests: binds widgets as a launcher does and reads what they show. */
abstract class WidgetTest {
    protected val app = RuntimeEnvironment.getApplication() as MyApplication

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

    protected fun provider(receiver: Class<out GlanceAppWidgetReceiver>) = ComponentName(app, receiver)

    protected fun glanceId(id: Int) = GlanceAppWidgetManager(app).getGlanceIdBy(id)

    /** Binds a widget as a home screen does (with [options], e.g. its size); once Glance lists it, its provider is enabled. */
    protected fun place(receiver: Class<out GlanceAppWidgetReceiver>, options: Bundle = Bundle()): Int {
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
        assertTrue(awm.bindAppWidgetIdIfAllowed(id, info.provider, options))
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
    protected fun pump(id: Int, millis: Long, done: (List<CharSequence>) -> Boolean): List<CharSequence>? {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            val shown = texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id) ?: continue)
            if (done(shown)) return shown
        }
        return null
    }

    protected fun await(id: Int, done: (List<CharSequence>) -> Boolean) = pump(id, 20_000, done)
        ?: throw AssertionError("widget shows ${shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)?.let(::texts)}")

    protected fun List<CharSequence>.has(text: String) = any { it.toString() == text }

    protected fun texts(v: View): List<CharSequence> = when (v) {
        is TextView -> listOf(v.text)
        is AdapterView<*> -> (0 until v.adapter.count).flatMap { texts(v.adapter.getView(it, null, v)) }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    protected fun images(v: View, resId: Int): Int = when (v) {
        is ImageView -> if (v.drawable?.let { shadowOf(it).createdFromResId } == resId) 1 else 0
        is ViewGroup -> (0 until v.childCount).sumOf { images(v.getChildAt(it), resId) }
        else -> 0
    }

    private companion object {
        var lastId = 1300
    }
}
