/*
 * Builds the Glance widget pieces of an agenda list: a header for each date, one row per event
 * with a checkbox, title, optional location and a bar of reminder, attachment and subject marks, a
 * divider under each row, and a placeholder for a date without events. EventView works out the
 * pixel width left beside the checkbox and hands it to EventContentBar, which subtracts its own
 * icon widths before sizing the subject name. Tapping a row or the placeholder opens the main
 * activity on the agenda through openAgendaSection, while tapping the checkbox runs the caller's
 * toggle action instead.
 */
package app.widgets.shared

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.utilities.FontUtils
import zalbevik.android.gradehelper.widgets.agenda.AgendaWidgetAddActivity
import formatting.DateFormatters
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.todayIn
import navigation.NavigationItem
import utils.capitalizeFirst
import widgetui.WidgetTheme
import widgetui.WidgetText
import widgetui.stringResource

/**
 * Renders one event row. The done state computed here drives both the title's strikethrough and
 * the checkbox icon.
 */
@Composable
fun EventView(
    event: AgendaEvent,
    toggleOnClickAction: Action,
) {
    // Lessons and exams count as done once timestamp is set; a task never does, since its
    // checkbox draws the radiobox icon whatever the state.
    val isSetDone =
        (event is LessonEvent && event.timestamp != null) || (event is ExamEvent && event.timestamp != null)
    // The 8dp, 40dp and 16dp subtracted below are the row's start padding, the checkbox size and
    // the end padding. For a 300dp wide widget at density 2 this leaves 236dp, or 472 pixels.
    val context = LocalContext.current
    // Width left for the texts next to the checkbox, in pixels
    val maxWidth = with(context.resources.displayMetrics) {
        ((((LocalSize.current.width - 8.dp) - 40.dp) - 16.dp).value * density).roundToInt()
    }
    Column {
        // The whole row opens the agenda section, but the checkbox inside it carries its own click
        // action, so a tap on the checkbox toggles the event instead.
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(start = 8.dp, end = 16.dp)
                .clickable {
                    openAgendaSection(context)
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            EventCheckbox(
                event = event,
                checked = isSetDone,
                toggleOnClickAction = toggleOnClickAction,
            )
            Column {
                Spacer(modifier = GlanceModifier.height(11.dp))
                WidgetText(
                    text = event.title,
                    color = WidgetTheme.colors.onSurface,
                    fontSize = 15,
                    fontFamily = FontUtils.bodyFont(context),
                    maxWidth = maxWidth,
                    maxLines = 2,
                    strikethrough = isSetDone,
                )
                // Before Android 12 (API level S) this spacing is smaller, here 2dp instead of
                // 6dp, and the spacers further down follow the same split.
                Spacer(modifier = GlanceModifier.height(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 2.dp else 6.dp))
                val location = event.location
                // Blank or null locations take no line and no spacer. The elvis fallback inside
                // only satisfies the nullable type.
                if (!location.isNullOrBlank()) {
                    WidgetText(
                        text = event.location ?: "",
                        color = WidgetTheme.colors.onSurfaceVariant,
                        fontSize = 13,
                        fontFamily = FontUtils.bodyFont(context),
                        maxWidth = maxWidth,
                        maxLines = 2,
                    )
                    Spacer(modifier = GlanceModifier.height(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 2.dp else 6.dp))
                }
                // Gets the same pixel width as the texts so it can subtract its own icons from it.
                EventContentBar(
                    event = event,
                    width = maxWidth
                )
                Spacer(modifier = GlanceModifier.height(if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 6.dp else 10.dp))
            }
        }
        // The 16dp inset on both sides makes the divider narrower than the row.
        Box(modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            EventDivider()
        }
    }
}

/**
 * Draws, in order, a bell when the event has reminders, a paperclip with the attachment count, and
 * a colored dot with the subject name. Exams have no subject here, so they can show only the first
 * two marks.
 */
@Composable
fun EventContentBar(
    event: AgendaEvent,
    width: Int
) {
    val context = LocalContext.current
    val density = context.resources.displayMetrics.density
    val subject = when (event) {
        is LessonEvent -> event.subject
        is TaskEvent -> event.subject
        else -> null
    }
    val hasReminders = !event.reminders.isNullOrEmpty()
    val hasAttachments = !event.attachments.isNullOrEmpty()
    val hasSubject = subject != null
    // Width taken by the icons in front of the subject name
    var extraWidth = 0.dp

    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (hasReminders) {
            Box(
                modifier = GlanceModifier.padding(top = 1.5.dp),
                content = bellIcon
            )
            Spacer(modifier = GlanceModifier.width(6.dp))
            // 20dp is the 14dp bell plus its 6dp spacer.
            extraWidth += 20.dp
        }
        if (hasAttachments) {
            Box(
                modifier = GlanceModifier.padding(top = 1.dp),
                content = paperclipIcon
            )
            WidgetText(
                text = event.attachments?.size?.toString() ?: "0",
                color = WidgetTheme.colors.primary,
                fontSize = 13,
                fontFamily = FontUtils.bodyFont(context),
                maxLines = 1,
            )
            Spacer(modifier = GlanceModifier.width(8.dp))
            // 22dp is the 14dp paperclip plus its 8dp spacer.
            extraWidth += 22.dp
        }
        if (hasSubject) {
            Box(
                modifier = GlanceModifier.padding(top = 2.5.dp)
            ) {
                Image(
                    provider = ImageProvider(R.drawable.ic_circle),
                    contentDescription = null,
                    modifier = GlanceModifier.size(12.dp),
                    colorFilter = ColorFilter.tint(
                        ColorProvider(if (subject != null) Color(subject.color) else Color.Gray)
                    )
                )
            }
            Spacer(modifier = GlanceModifier.width(4.dp))
            // 16dp is the 12dp dot plus its 4dp spacer.
            extraWidth += 16.dp
            // The name gets the remaining pixels. With width 472 at density 2, reminders and a
            // subject add up to 36dp, or 72 pixels, which leaves 400. The result never drops below
            // 1 pixel, even when the icons take more than the whole width.
            WidgetText(
                text = subject?.name ?: "",
                color = WidgetTheme.colors.onSurfaceVariant,
                fontSize = 13,
                fontFamily = FontUtils.bodyFont(context),
                maxWidth = (width - (extraWidth.value * density).roundToInt()).coerceAtLeast(1),
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws a 40dp tap target. It shows a faint halo for open lessons and exams, then lays the state
 * icon on top, tinted with the event's color.
 */
@Composable
fun EventCheckbox(
    event: AgendaEvent,
    checked: Boolean,
    toggleOnClickAction: Action
) {
    val context = LocalContext.current
    // This when has no else branch, so it compiles only because these three cases cover every
    // AgendaEvent. Lessons and tasks without a subject fall back to the theme's primary color.
    val color = when (event) {
        is LessonEvent -> event.subject?.let { ColorProvider(Color(it.color)) } ?: WidgetTheme.colors.primary
        is TaskEvent -> event.subject?.let { ColorProvider(Color(it.color)) } ?: WidgetTheme.colors.primary
        is ExamEvent -> ColorProvider(Color(event.color))
    }

    Box {
        // The first branch equal to true wins: tasks and checked events get no halo. Every other
        // event gets the same circle at 20% of the tint's alpha behind its icon.
        when (true) {
            (event is TaskEvent), checked -> Unit
            else -> Image(
                provider = ImageProvider(R.drawable.ic_circle_glance),
                contentDescription = null,
                modifier = GlanceModifier
                    .size(40.dp)
                    .padding(8.dp)
                    .cornerRadius(20.dp),
                colorFilter = ColorFilter.tint(
                    ColorProvider(color.getColor(context).copy(alpha = 0.2f))
                ),
            )
        }

        // Tasks always show the marked radiobox whatever checked says. The other events switch
        // between a filled check and an empty circle. Only this top image holds the toggle action.
        Image(
            provider = ImageProvider(
                resId = when {
                    event is TaskEvent -> R.drawable.ic_radiobox_marked
                    checked -> R.drawable.ic_circle_check_fill
                    else -> R.drawable.ic_circle_nocheck
                }
            ),
            contentDescription = null,
            modifier = GlanceModifier
                .size(40.dp)
                .padding(8.dp)
                .cornerRadius(20.dp)
                .clickable(toggleOnClickAction),
            colorFilter = ColorFilter.tint(color)
        )
    }
}

/**
 * Opt-in is needed for kotlin.time.Clock, which supplies today's date.
 */
@OptIn(ExperimentalTime::class)
@Composable
fun DateHeader(
    date: LocalDate,
    modifier: GlanceModifier = GlanceModifier,
) {
    val todayString = stringResource(id = R.string.label_today)
    val tomorrowString = stringResource(id = R.string.label_tomorrow)
    val context = LocalContext.current
    // The width is reduced by 32dp, one 16dp padding per side, then turned into pixels.
    val maxWidth = with(context.resources.displayMetrics) {
        ((LocalSize.current.width - 16.dp * 2).value * density).roundToInt()
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 8.dp)
    ) {
        WidgetText(
            text = run {
                // Today is taken in the device's current default time zone each time the header is
                // composed, so labels can change after midnight or a zone change.
                val currentDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
                val tomorrow = currentDate.plus(1, DateTimeUnit.DAY)
                val javaDate = date.toJavaLocalDate()
                val dateFull = DateFormatters.dayFormatter.format(javaDate).capitalizeFirst()
                // The year is only shown for dates outside the current year
                val dateShort = if (currentDate.year == javaDate.year) {
                    DateFormatters.dateFormatter.format(javaDate).capitalizeFirst()
                } else {
                    DateFormatters.dateWithYearFormatter.format(javaDate).capitalizeFirst()
                }

                // Dates are compared by value. A date equal to today reads as the today label,
                // then a bullet, then the short date. Tomorrow works the same way with its own
                // label. Any other date shows the full day text before the short date instead.
                when (date) {
                    currentDate -> "$todayString • $dateShort"
                    tomorrow -> "$tomorrowString • $dateShort"
                    else -> "$dateFull • $dateShort"
                }
            },
            color = WidgetTheme.colors.primary,
            fontSize = 14,
            fontFamily = FontUtils.titleFont(context),
            maxWidth = maxWidth,
            maxLines = 1,
        )
    }
}

/**
 * Draws a 1dp line in the primary color at 10% alpha. Its width comes from the padding of the box
 * or column it is placed in.
 */
@Composable
fun EventDivider() {
    val context = LocalContext.current
    Row(
        modifier = GlanceModifier
            .fillMaxWidth()
            .height(1.dp)
            .background(
                WidgetTheme.colors.primary.getColor(context).copy(
                    alpha = 0.1f
                )
            )
    ) {}
}

/**
 * Shown for a date with no events. It keeps the same 16dp side insets and bottom divider as an
 * event row, so the list lines up.
 */
@Composable
fun DateEmptyView() {
    val context = LocalContext.current
    val maxWidth = with(context.resources.displayMetrics) {
        ((LocalSize.current.width - 16.dp * 2).value * density).roundToInt()
    }
    Column {
        // Only the message column is clickable. The divider column below it is separate and has no
        // action.
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp)
                .clickable {
                    openAgendaSection(context)
                }
        ) {
            WidgetText(
                text = stringResource(
                    id = R.string.home_today_events_empty,
                ),
                color = WidgetTheme.colors.onSurfaceVariant,
                fontSize = 15,
                fontFamily = FontUtils.bodyFont(context),
                maxWidth = maxWidth,
                maxLines = 1,
            )
            Spacer(GlanceModifier.height(12.dp))
        }
        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        ) {
            EventDivider()
        }
    }
}

/**
 * Kept as composable lambdas so they can be passed directly as the content of a Box.
 */
val bellIcon: @Composable () -> Unit = {
    Image(
        provider = ImageProvider(R.drawable.ic_event_bell),
        contentDescription = null,
        modifier = GlanceModifier.size(14.dp),
        colorFilter = ColorFilter.tint(WidgetTheme.colors.primary)
    )
}

val paperclipIcon: @Composable () -> Unit = {
    Image(
        provider = ImageProvider(R.drawable.ic_paperclip),
        contentDescription = null,
        modifier = GlanceModifier.size(14.dp),
        colorFilter = ColorFilter.tint(WidgetTheme.colors.primary)
    )
}

/**
 * Starts AgendaWidgetAddActivity on its own.
 */
fun openAddAgendaWidget(context: Context) {
    Intent(
        context,
        AgendaWidgetAddActivity::class.java
    ).apply {
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity, such as a widget's. CLEAR_TASK also clears any existing task before the
        // activity starts.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }.let { ContextCompat.startActivity(context, it, null) }
}

fun openAgendaSection(context: Context) {
    Intent(
        context,
        MainActivity::class.java
    ).apply {
        // Tells MainActivity through this extra key which navigation section to show, here the
        // agenda.
        putExtra("k_override_identifier", NavigationItem.AGENDA.identifier)
        // Assigning flags replaces any flags already set, which on a fresh intent has the same
        // effect as addFlags above.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    }.let { ContextCompat.startActivity(context, it, null) }
}
