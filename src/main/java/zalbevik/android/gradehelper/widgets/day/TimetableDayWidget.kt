/*
 * Draws a home-screen widget that shows one day's lessons from a schedule, with chevrons that step
 * to earlier or later days. provideGlance starts composition with Content, which picks a layout
 * from the state stored through DayStateDefinition: a spinner while loading, an error view with a
 * refresh action for NoLessons, or Widget for Content. Widget turns a day offset into a date key,
 * then draws either an empty-day layout or TopBar over a lazy list of LessonView rows. The offset
 * is one remembered MutableIntState: TopBar's clicks write it and Widget reads it, and the clicks
 * keep it within -31 to 31.
 */
package zalbevik.android.gradehelper.widgets.day

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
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
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import java.time.LocalDate
import java.time.format.TextStyle
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import formatting.DateFormatters
import utils.capitalizeFirst
import widgetui.WidgetTheme
import widgetui.WidgetText
import widgetui.WidgetBox
import widgetui.widgetBackground
import widgetui.currentLocale
import widgetui.stringResource
import app.widgets.shared.ErrorView
import app.widgets.shared.LessonEmptyIndicator
import app.widgets.shared.LessonView

class TimetableDayWidget : GlanceAppWidget() {

    /**
     * currentState<TimetableDayInfo>() in Content reads from the store this definition supplies.
     */
    override val stateDefinition = DayStateDefinition

    /**
     * With Single, the layout is composed for one size only, not once for each size the widget is
     * shown at.
     */
    override val sizeMode: SizeMode = SizeMode.Single

    /**
     * dayOffset is created before the when, so the chosen day is kept when the state moves from
     * Loading to Content and back.
     */
    @Composable
    private fun Content() {
        // Number of days between today and the shown day
        val dayOffset = remember { mutableIntStateOf(0) }

        WidgetTheme {
            when (val timetableDayInfo = currentState<TimetableDayInfo>()) {
                TimetableDayInfo.Loading -> {
                    WidgetBox(contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                is TimetableDayInfo.NoLessons -> {
                    // Tapping the error view runs UpdateInfoAction.
                    ErrorView(actionRunCallback<UpdateInfoAction>())
                }

                is TimetableDayInfo.Content -> {
                    // Widget gets the same state object that TopBar's chevrons change, so a tap
                    // changes both the header date and the lessons looked up.
                    Widget(timetableDayInfo, dayOffset)
                }
            }
        }
    }

    @Composable
    private fun EmptyState() {
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            LessonEmptyIndicator()
        }
    }

    @Composable
    private fun TopBar(
        modifier: GlanceModifier = GlanceModifier,
        dayOffset: MutableIntState
    ) {
        val locale = currentLocale()
        val context = LocalContext.current

        // Both this date and Widget's dayKey count from today in the system default zone, so the
        // header always matches the lessons shown. For example, offset 2 gives today plus two
        // days.
        val date = LocalDate.now().plusDays(dayOffset.intValue.toLong())
        val dayOfWeek = date.dayOfWeek
            .getDisplayName(TextStyle.SHORT, locale)
            .capitalizeFirst()

        // Each branch compares against a fresh LocalDate.now(). Offset -1 shows the yesterday
        // label, 0 shows today and 1 shows tomorrow. Offset 3 falls through to the formatted date.
        val dateDisplay = when (date) {
            LocalDate.now() -> {
                stringResource(R.string.label_today)
            }
            LocalDate.now().minusDays(1) -> {
                stringResource(R.string.label_yesterday)
            }
            LocalDate.now().plusDays(1) -> {
                stringResource(R.string.label_tomorrow)
            }
            else -> {
                date.format(DateFormatters.dateFormatter.withLocale(locale)).capitalizeFirst()
            }
        }

        Box(
            modifier = modifier.fillMaxWidth()
        ) {
            // The 72.dp extra end padding leaves room for the two 32.dp chevrons plus the row's
            // 8.dp end padding (2 × 32 + 8 = 72), so one line of title text never runs under them.
            Box(
                modifier = GlanceModifier
                    .padding(
                        start = 16.dp,
                        top = 12.dp,
                        end = 16.dp + 72.dp
                    )
            ) {
                WidgetText(
                    text = "$dayOfWeek  •  $dateDisplay",
                    color = WidgetTheme.colors.onSurface,
                    fontSize = 15,
                    fontFamily = FontUtils.titleFont(context),
                    maxLines = 1
                )
            }

            // The outer Box stacks its children, so this row sits over the title box.
            // horizontalAlignment End pushes the chevrons to the right edge.
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .padding(end = 8.dp),
                horizontalAlignment = Alignment.End
            ) {
                Image(
                    provider = ImageProvider(R.drawable.ic_chevron_left),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable {
                            // Decrementing from -31 stays at -31. Writing intValue recomposes
                            // TopBar and Widget with the new day.
                            dayOffset.intValue = (dayOffset.intValue - 1)
                                .coerceAtLeast(-31)
                        }
                        .size(32.dp)
                        .padding(2.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface)
                )

                Image(
                    provider = ImageProvider(R.drawable.ic_chevron_right),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable {
                            // Capped at 31 days ahead, matching the -31 limit on the left chevron.
                            dayOffset.intValue = (dayOffset.intValue + 1)
                                .coerceAtMost(31)
                        }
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
    private fun Widget(timetableDayInfo: TimetableDayInfo.Content, dayOffset: MutableIntState) {
        val context = LocalContext.current
        // This is the key looked up in schedule.lessons, so it must be built the same way as that
        // map's keys: today in the system default zone plus the offset in days.
        val dayKey = Clock.System.todayIn(TimeZone.currentSystemDefault())
            .plus(dayOffset.intValue, DateTimeUnit.DAY)

        Box(
            modifier = widgetBackground(0.dp, 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // getOrDefault makes a date missing from the map behave the same as a date with an
            // empty lesson list.
            if (timetableDayInfo.schedule.lessons.getOrDefault(dayKey, emptyList()).isEmpty()) {
                // All three children of the outer Box overlap: the indicator is centred, TopBar
                // sits at the top and the message at the bottom left.
                EmptyState()

                TopBar(dayOffset = dayOffset)

                Box(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 12.dp),
                    contentAlignment = Alignment.BottomStart
                ) {
                    WidgetText(
                        text = stringResource(R.string.timetable_no_classes),
                        color = WidgetTheme.colors.onSurface,
                        fontSize = 14,
                        fontFamily = FontUtils.bodyFont(context),
                        maxLines = 1
                    )
                }
            } else {
                Column(
                    modifier = GlanceModifier.fillMaxHeight()
                ) {
                    TopBar(dayOffset = dayOffset)

                    // defaultWeight gives the list the height left over below TopBar, so a long
                    // day scrolls instead of pushing the header off.
                    LazyColumn(
                        modifier = GlanceModifier.defaultWeight()
                    ) {
                        // The lookup is repeated with the same dayKey, so this list is the one
                        // found non-empty by the check above.
                        items(timetableDayInfo.schedule.lessons.getOrDefault(dayKey, emptyList())) { item ->
                            LessonView(
                                modifier = GlanceModifier.padding(
                                    horizontal = 16.dp
                                ),
                                lessonWrapper = item
                            )
                        }
                    }
                }
            }
        }
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Content reads currentState inside provideContent, so an update to the stored state
        // recomposes the widget with the new value.
        provideContent {
            Content()
        }
    }
}
