/*
 * Draws a home-screen agenda widget with Glance, reading the stored AgendaInfo state through
 * AgendaInfoStateDefinition. provideGlance hands composition to renderContent, which shows a
 * spinner while loading, an error view with a retry, or the agenda itself. The agenda view has a
 * header with reload and add icons, then a scrolling list grouped by date: today, then tomorrow,
 * then every other date in ascending order. Each event row carries an AgendaToggleAction keyed by
 * the event's id. Both the reload icon and the error retry run AgendaInfoReloadOnceAction.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.lazy.items
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import app.widgets.shared.DateHeader
import app.widgets.shared.ErrorView
import app.widgets.shared.EventView
import app.widgets.shared.openAddAgendaWidget
import widgetui.WidgetBox
import widgetui.WidgetText
import widgetui.WidgetTheme
import widgetui.stringResource
import widgetui.widgetBackground
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

class AgendaWidget : GlanceAppWidget() {
    /**
     * Single mode lays the widget out at one size and does not build a separate layout for each
     * available size.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    /**
     * This definition decides what currentState<AgendaInfo>() reads in renderContent.
     */
    override val stateDefinition = AgendaInfoStateDefinition

    @Composable
    private fun renderContent() {
        WidgetTheme {
            // The state is read inside the theme, so every branch below draws with the widget
            // theme's colors.
            val state = currentState<AgendaInfo>()

            when (state) {
                is AgendaInfo.Loading -> WidgetBox(contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                is AgendaInfo.Data -> renderWidgetContent(info = state)
                is AgendaInfo.Error -> ErrorView(actionRunCallback<AgendaInfoReloadOnceAction>())
            }
        }
    }

    @Composable
    private fun renderEmptyState() {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {}
    }

    @Composable
    private fun renderTopText(modifier: GlanceModifier = GlanceModifier) {
        val context = LocalContext.current

        Box(modifier = modifier.fillMaxWidth()) {
            // The end padding leaves room for the action icons
            Box(modifier = GlanceModifier.padding(start = 16.dp, top = 12.dp, end = 16.dp + 72.dp)) {
                WidgetText(
                    text = stringResource(R.string.drawer_homework),
                    color = WidgetTheme.colors.onSurface,
                    fontSize = 15,
                    fontFamily = FontUtils.titleFont(context),
                    maxLines = 1
                )
            }

            // The Row sits in the same Box as the title and is aligned to the end, so the icons
            // overlay the top-right corner.
            Row(
                modifier = modifier.fillMaxWidth().padding(top = 4.dp, end = 8.dp),
                horizontalAlignment = Alignment.End
            ) {
                // A 32dp touch target with 4dp padding leaves a 24dp glyph. The add icon below
                // uses 2dp padding, which leaves 28dp.
                Image(
                    provider = ImageProvider(R.drawable.ic_reload),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable(actionRunCallback<AgendaInfoReloadOnceAction>())
                        .size(32.dp)
                        .padding(4.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface)
                )

                Image(
                    provider = ImageProvider(R.drawable.ic_plus_circle),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable { openAddAgendaWidget(context) }
                        .size(32.dp)
                        .padding(2.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface)
                )
            }
        }
    }

    @OptIn(ExperimentalTime::class)
    @Composable
    private fun renderWidgetContent(info: AgendaInfo.Data) {
        val context = LocalContext.current

        // "Today" comes from the system clock in the device's current time zone each time this
        // composes.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val tomorrow = today.plus(1, DateTimeUnit.DAY)
        // The map links dates to event lists. Example: with keys {yesterday, today, next week},
        // days becomes [yesterday, next week], so past dates are listed after tomorrow.
        val events = info.agenda.events

        // Dates other than today and tomorrow, listed after them
        val days = events.keys.filter { it != today && it != tomorrow }.sorted()
        // True when the map has no keys or when every list is empty. A date whose list is empty
        // does not count as content.
        val isEmpty = events.all { it.value.isEmpty() }

        Box(
            modifier = widgetBackground(0.dp, 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The Box stacks its children in order: the full-size empty box, the message aligned
            // to the bottom start, and the header last, drawn on top.
            if (isEmpty) {
                renderEmptyState()

                Box(
                    modifier = GlanceModifier.fillMaxSize().padding(horizontal = 16.dp).padding(bottom = 12.dp),
                    contentAlignment = Alignment.BottomStart
                ) {
                    WidgetText(
                        text = stringResource(R.string.home_today_events_empty),
                        color = WidgetTheme.colors.onSurface,
                        fontSize = 14,
                        fontFamily = FontUtils.bodyFont(context),
                        maxLines = 1
                    )
                }

                renderTopText()
            } else {
                // The header keeps its own height, and the LazyColumn takes the remaining height
                // through defaultWeight.
                Column(
                    modifier = GlanceModifier.fillMaxHeight()
                ) {
                    renderTopText()

                    LazyColumn(modifier = GlanceModifier.defaultWeight()) {
                        // Today's header is always shown. If today has no events, it gets a 4dp
                        // spacer instead of rows.
                        item(content = { DateHeader(today, GlanceModifier.padding(top = 8.dp)) })

                        val todayEvents = events.getOrDefault(today, emptyList())
                        if (todayEvents.isEmpty()) {
                            item(content = { Spacer(modifier = GlanceModifier.height(4.dp)) })
                        } else {
                            // A separate toggle callback is built for each event, with the event's
                            // id passed under eventIdKey.
                            items(todayEvents) { event ->
                                EventView(
                                    event,
                                    actionRunCallback<AgendaToggleAction>(
                                        actionParametersOf(AgendaToggleAction.eventIdKey to event.id)
                                    )
                                )
                            }
                        }

                        // Tomorrow follows the same pattern as today, with 12dp top padding
                        // against 8dp for today and 16dp for later dates.
                        item(content = { DateHeader(tomorrow, GlanceModifier.padding(top = 12.dp)) })

                        val tomorrowEvents = events.getOrDefault(tomorrow, emptyList())
                        if (tomorrowEvents.isEmpty()) {
                            item(content = { Spacer(modifier = GlanceModifier.height(4.dp)) })
                        } else {
                            items(tomorrowEvents) { event ->
                                EventView(
                                    event,
                                    actionRunCallback<AgendaToggleAction>(
                                        actionParametersOf(AgendaToggleAction.eventIdKey to event.id)
                                    )
                                )
                            }
                        }

                        // For each remaining date there is a header, its events and an 8dp spacer.
                        // A date with an empty list still shows its header and the spacer.
                        days.forEach { date ->
                            item(content = { DateHeader(date, GlanceModifier.padding(top = 16.dp)) })

                            // This reads the same map as events. The default never applies here,
                            // because each date came from that map's keys.
                            val currDateEvents = info.agenda.events.getOrDefault(date, emptyList())
                            items(currDateEvents) { event ->
                                EventView(
                                    event,
                                    actionRunCallback<AgendaToggleAction>(
                                        actionParametersOf(AgendaToggleAction.eventIdKey to event.id)
                                    )
                                )
                            }

                            item(content = { Spacer(modifier = GlanceModifier.height(8.dp)) })
                        }
                    }
                }
            }
        }
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // provideContent keeps the composition alive. renderContent then reads the current state
        // whenever the widget is updated.
        provideContent {
            renderContent()
        }
    }
}
