/*
 * Renders a home-screen widget that shows one week of agenda events and the event list for a
 * selected day. Content reads the stored AgendaWeekInfo and picks a loading, loaded or error
 * layout. On the loaded path, Widget works out the first day of the shown week from a remembered
 * week offset and the configured first day of week. It then draws TopBar, which has the title and
 * navigation, and WeekBar, which has seven day cells, above the selected day's events. The offset
 * and the selected date are remembered composition state passed down to TopBar and WeekBar, whose
 * click lambdas change them and so cause a redraw. Reloading and event toggling go through action
 * callbacks.
 */
package zalbevik.android.gradehelper.widgets.agenda

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils

import datekeys.toDayKey

import formatting.DateFormatters

import utils.capitalizeFirst

import widgetui.WidgetBox
import widgetui.WidgetText
import widgetui.WidgetTheme
import widgetui.widgetBackground

import app.widgets.shared.EventView
import app.widgets.shared.ErrorView
import app.widgets.shared.openAddAgendaWidget

import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * The widget keeps no fields of its own beyond its configuration; per-session UI state lives in
 * remembered values inside Content.
 */
class AgendaWeekWidget : GlanceAppWidget() {
    /**
     * currentState<AgendaWeekInfo>() in Content relies on this definition producing AgendaWeekInfo
     * values.
     */
    override val stateDefinition = AgendaWeekInfoStateDefinition
    /**
     * With Single, one layout is built at a single size instead of a variant for each size.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The composition stays alive for the session, so changes to the stored state or to the
        // remembered values below recompose Content.
        provideContent {
            Content()
        }
    }

    @Composable
    private fun Content() {
        // 0 means the current week. TopBar's arrows keep the offset within 0..51. It is held only
        // in the composition, not in the stored widget state.
        val weekOffset = remember { mutableIntStateOf(0) }
        // Starts at today. Changing the week does not move it, so the event list keeps showing
        // this date until a day cell is clicked.
        val selectedDate = remember { mutableStateOf(LocalDate.now()) }

        WidgetTheme {
            // Each AgendaWeekInfo case replaces the whole layout. Only Loaded needs the remembered
            // offset and selection.
            when (val widgetInfo = currentState<AgendaWeekInfo>()) {
                is AgendaWeekInfo.Loading -> {
                    WidgetBox(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            color = WidgetTheme.colors.primary,
                        )
                    }
                }
                is AgendaWeekInfo.Loaded -> {
                    Widget(widgetInfo, weekOffset, selectedDate)
                }
                is AgendaWeekInfo.NeedsUpdate -> {
                    // The error view's action is the same one-shot reload used by TopBar's reload
                    // icon.
                    ErrorView(actionRunCallback<AgendaWeekInfoReloadOnceAction>())
                }
            }
        }
    }

    @Composable
    private fun Widget(
        info: AgendaWeekInfo.Loaded,
        weekOffset: MutableIntState,
        selectedDate: MutableState<LocalDate>
    ) {
        val context = LocalContext.current
        val mappedEvents = info.config.events
        // Events are grouped by day key, so a missing key gives null here.
        val selectedDayEvents = mappedEvents[toDayKey(selectedDate.value)]
        // A missing key and an empty list are treated the same way, and both lead to EmptyState.
        val isEmpty = selectedDayEvents.isNullOrEmpty()

        // First day of the displayed week, shifted by the selected week offset
        val startOfWeek = LocalDate.now().plusWeeks(weekOffset.intValue.toLong())
            .with(TemporalAdjusters.previousOrSame(info.config.firstDayOfWeek))

        Column(
            modifier = widgetBackground(0.dp, 0.dp)
        ) {
            // startOfWeek feeds both the title and the seven WeekBar cells. For example, with
            // offset 1 and Monday as the first day, on a Wednesday now is moved seven days ahead,
            // then back to that week's Monday. On a Monday, previousOrSame keeps the date itself.
            TopBar(date = startOfWeek, weekOffset = weekOffset)

            Spacer(modifier = GlanceModifier.height(2.dp))

            // Week bar
            WeekBar(
                info = info,
                selectedDate = selectedDate,
                startOfWeek = startOfWeek
            )

            // Separator line
            Row(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(WidgetTheme.colors.outline.getColor(context).copy(alpha = 0.1f))
            ) {}

            Spacer(modifier = GlanceModifier.height(2.dp))

            // Events list
            if (isEmpty) {
                // EmptyState fills the space left below the separator.
                EmptyState()
            } else {
                LazyColumn {
                    // The key is looked up again here. This branch only runs when the list is
                    // non-empty, so the empty default is never used.
                    val events = mappedEvents.getOrDefault(toDayKey(selectedDate.value), emptyList())
                    // Each row carries a toggle callback whose parameters hold the event's id
                    // under eventIdKey, so the action knows which event was tapped.
                    items(events) { event ->
                        EventView(
                            event,
                            actionRunCallback<AgendaWeekToggleAction>(
                                actionParametersOf(AgendaWeekToggleAction.eventIdKey to event.id)
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * TopBar receives startOfWeek as date, so a week that spans two months is titled with the
     * month of its first day.
     */
    @Composable
    private fun TopBar(modifier: GlanceModifier = GlanceModifier, date: LocalDate, weekOffset: MutableIntState) {
        val context = LocalContext.current

        Box(
            modifier = modifier.fillMaxWidth()
        ) {
            // Date display
            Box(
                modifier = GlanceModifier
                    .padding(start = 16.dp, end = 8.dp + 128.dp, top = 12.dp)
            ) {
                // The end padding keeps the text clear of the icon row (four 32dp icons inside an 8dp
                // end padding), which is drawn over this text in the same Box.
                WidgetText(
                    text = DateFormatters.monthYear.format(date).capitalizeFirst(),
                    color = WidgetTheme.colors.primary,
                    fontSize = 15,
                    fontFamily = FontUtils.titleFont(context),
                    maxLines = 1,
                )
            }

            // Navigation Bar with week arrows, reload, and add
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, end = 8.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // The back arrow is hidden at offset 0, so weeks before the current one cannot be
                // reached. coerceAtLeast(0) guards the same bound.
                if (weekOffset.intValue > 0) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_arrow_left),
                        contentDescription = null,
                        modifier = GlanceModifier
                            .clickable { weekOffset.intValue = (weekOffset.intValue - 1).coerceAtLeast(0) }
                            .size(32.dp)
                            .padding(4.dp)
                            .cornerRadius(16.dp),
                        colorFilter = ColorFilter.tint(WidgetTheme.colors.primary)
                    )
                }

                // The forward arrow is always shown. At 51, coerceAtMost keeps the value at 51, so
                // clicks change nothing; offsets 0..51 give 52 reachable weeks.
                Image(
                    provider = ImageProvider(R.drawable.ic_arrow_right),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable { weekOffset.intValue = (weekOffset.intValue + 1).coerceAtMost(51) }
                        .size(32.dp)
                        .padding(4.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.primary)
                )

                // This triggers the same one-shot reload action as ErrorView.
                Image(
                    provider = ImageProvider(R.drawable.ic_reload),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable(actionRunCallback<AgendaWeekInfoReloadOnceAction>())
                        .size(32.dp)
                        .padding(4.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.primary)
                )

                // The inner padding is 2dp instead of 4dp, so this glyph draws larger inside the
                // same 32dp box. The click opens the add flow through openAddAgendaWidget with the
                // widget's context.
                Image(
                    provider = ImageProvider(R.drawable.ic_plus_circle),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable { openAddAgendaWidget(context) }
                        .size(32.dp)
                        .padding(2.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.primary)
                )
            }
        }
    }

    /**
     * Lays out seven equal-weight day cells from startOfWeek. Each cell shows the day name, the
     * day number, an event dot and a selection bar.
     */
    @Composable
    private fun WeekBar(
        modifier: GlanceModifier = GlanceModifier,
        info: AgendaWeekInfo.Loaded,
        selectedDate: MutableState<LocalDate>,
        startOfWeek: LocalDate
    ) {
        val context = LocalContext.current
        // today is used only for colouring. Today's cell is primary; past day numbers use
        // onSurfaceVariant and future ones use onSurface.
        val today = LocalDate.now()
        val mappedEvents = info.config.events

        Row(
            modifier = modifier.fillMaxWidth()
        ) {
            // Week days row, starting from the first day of the week
            for (i in 0..6) {
                // i runs from 0 to 6, so the cells cover startOfWeek through six days later.
                val date = startOfWeek.plusDays(i.toLong())
                // defaultWeight splits the row width evenly. A click stores this cell's date in
                // selectedDate, and the event list in Widget follows it on recomposition.
                Column(
                    modifier = GlanceModifier
                        .defaultWeight()
                        .clickable { selectedDate.value = date },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Day name
                    WidgetText(
                        text = DateFormatters.dayOfWeek.format(date).capitalizeFirst(),
                        color = if (date == today) WidgetTheme.colors.primary else WidgetTheme.colors.onSurfaceVariant,
                        fontSize = 10,
                        fontFamily = FontUtils.titleFont(context),
                        maxLines = 1
                    )

                    // Day number
                    WidgetText(
                        text = DateFormatters.dayOfMonth.format(date).capitalizeFirst(),
                        color = if (date == today) WidgetTheme.colors.primary else if (date.isBefore(today)) WidgetTheme.colors.onSurfaceVariant else WidgetTheme.colors.onSurface,
                        fontSize = 15,
                        fontFamily = FontUtils.bodyFont(context),
                        maxLines = 1
                    )

                    Spacer(modifier = GlanceModifier.height(1.dp))

                    // Event indicator
                    val dayEvents = mappedEvents[toDayKey(date)]
                    // A dot appears when the day key has at least one event. The 4dp spacer in the
                    // else branch matches the dot's 4dp size, so every cell keeps the same height.
                    if (!dayEvents.isNullOrEmpty()) {
                        Image(
                            provider = ImageProvider(R.drawable.ic_circle),
                            contentDescription = null,
                            modifier = GlanceModifier
                                .size(4.dp),
                            colorFilter = ColorFilter.tint(WidgetTheme.colors.primary)
                        )
                    } else {
                        Spacer(modifier = GlanceModifier.height(4.dp))
                    }

                    // The 2dp bar after this gap is primary only in the cell equal to
                    // selectedDate. Other cells get a transparent bar so their heights stay equal.
                    Spacer(modifier = GlanceModifier.height(1.dp))

                    // Selected indicator
                    Row(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .height(2.dp)
                            .background(
                                if (date == selectedDate.value) WidgetTheme.colors.primary else ColorProvider(
                                    Color.Transparent
                                )
                            )
                    ) {}
                }
            }
        }
    }

    /**
     * Shown when the selected day has no events, whether the day is in the shown week or not.
     */
    @Composable
    private fun EmptyState() {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            // This uses Glance Text directly instead of WidgetText, so no title or body font
            // family is applied to this label.
            Text(
                text = "No events",
                style = TextStyle(
                    fontSize = 14.sp,
                    color = WidgetTheme.colors.onSurfaceVariant
                )
            )
        }
    }
}
