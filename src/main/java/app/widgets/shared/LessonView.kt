/*
 * Draws one lesson as a clickable card in a Glance widget, with a title, a time subtitle and, when
 * one is set, a location row. A single lesson color drives the whole card: it is lightened for the
 * background in day mode and darkened at night, and the text gets the opposite treatment. Below
 * Android 12 the rounded background is an image tinted with that color and drawn behind the
 * column; from Android 12 on, createLessonModifier applies it as a background with a corner radius
 * instead. Tapping a card opens the main activity on the timetable screen.
 */
package app.widgets.shared

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.unit.ColorProvider
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import formatting.DateFormatters
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt
import model.LessonWrapper
import navigation.NavigationItem
import utils.ThemeUtils.isNightMode
import widgetui.WidgetText

@Composable
fun LessonView(
    modifier: GlanceModifier = GlanceModifier,
    lessonWrapper: LessonWrapper,
    width: Dp? = null
) {
    val lesson = lessonWrapper.lesson
    val subject = lesson.subject
    // Falls back from the subject name to the lesson name, then to an empty title.
    val title = subject?.name ?: lesson.name ?: ""
    // Uses the subject color first, then the lesson color, then gray.
    val colorInt = subject?.color ?: lesson.color ?: Color.Gray.toArgb()
    val lessonColor = Color(colorInt)

    val context = LocalContext.current
    val size = LocalSize.current

    val density = context.resources.displayMetrics.density
    // An explicit width overrides the widget size reported by LocalSize.
    val maxWidth = width ?: size.width

    val modifier = modifier
        .fillMaxWidth()
        .padding(bottom = 4.dp)

    Box(modifier = modifier) {
        // Space left for the texts, converted to pixels
        val textWidth = maxWidth - 52.dp
        // For example, a 300dp width leaves 248dp, which becomes 682 px at density 2.75.
        val textMaxWidth = (textWidth.value * density).roundToInt()

        // Glance's cornerRadius only takes effect on Android 12 and later, so older versions draw
        // a tinted drawable instead. The Box stacks it first, which puts it underneath the column.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val backgroundColor = if (isNightMode(context)) darkenColor(lessonColor) else lightenColor(lessonColor)
            // The color is passed through a 1x1 RGB_565 bitmap before use
            val backgroundBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).apply { Canvas(this).drawColor(backgroundColor.toArgb()) }

            // Reading the pixel back from the RGB_565 bitmap yields an opaque color rounded to
            // 16-bit precision.
            Image(
                provider = ImageProvider(R.drawable.bg_widget_timetable_lesson),
                contentDescription = null,
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                colorFilter = ColorFilter.tint(
                    ColorProvider(Color(backgroundBitmap.getPixel(0, 0)))
                )
            )
        }

        Column(
            modifier = createLessonModifier(lessonColor)
        ) {
            // Text takes the opposite shade of the background so it contrasts with it: a lightened
            // color on a dark card, a darkened one on a light card.
            val primaryTextColor = ColorProvider(if (isNightMode(context)) lightenColor(lessonColor) else darkenColor(lessonColor))

            WidgetText(
                text = title,
                color = primaryTextColor,
                fontSize = 15,
                fontFamily = FontUtils.titleFont(context),
                maxWidth = textMaxWidth,
                maxLines = 2
            )

            WidgetText(
                modifier = GlanceModifier
                    .padding(top = 2.dp),
                text = lessonSubtitle(context, lessonWrapper),
                color = primaryTextColor,
                fontSize = 13,
                fontFamily = FontUtils.bodyFont(context),
                maxWidth = textMaxWidth,
                maxLines = 2
            )

            val location = lesson.location
            // A null or blank location leaves out the whole row, icon included.
            if (location != null && !location.isBlank()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = GlanceModifier
                        .padding(top = 4.dp)
                ) {
                    // Reserves room for the 12dp icon and the 4dp text padding, so a 248dp text
                    // width leaves 232dp.
                    val locationMaxWidth = ((textWidth - 12.dp - 4.dp).value * density).roundToInt()

                    Box(
                        modifier = GlanceModifier
                            .padding(top = 2.dp)
                    ) {
                        Image(
                            provider = ImageProvider(R.drawable.ic_map_marker_grey600_24dp),
                            contentDescription = null,
                            modifier = GlanceModifier
                                .size(12.dp),
                            colorFilter = ColorFilter.tint(primaryTextColor)
                        )
                    }

                    WidgetText(
                        modifier = GlanceModifier
                            .padding(start = 4.dp),
                        text = lesson.location ?: "",
                        color = primaryTextColor,
                        fontSize = 13,
                        fontFamily = FontUtils.bodyFont(context),
                        maxWidth = locationMaxWidth,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Both branches end with the same padding and a click that opens the timetable. The background
 * color is computed the same way as the pre-Android-12 image tint in LessonView.
 */
@Composable
private fun createLessonModifier(lessonColor: Color): GlanceModifier {
    val context = LocalContext.current

    val modifier = GlanceModifier.fillMaxWidth()
        .let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val backgroundColor = if (isNightMode(context)) darkenColor(lessonColor) else lightenColor(lessonColor)
                val backgroundBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565).apply { Canvas(this).drawColor(backgroundColor.toArgb()) }

                it.background(Color(backgroundBitmap.getPixel(0, 0)))
                    .cornerRadius(8.dp)
            }
            else {
                it
            }
        }

    return modifier
        .padding(
            start = 10.dp,
            top = 7.dp,
            end = 10.dp,
            bottom = 8.dp
        )
        .clickable { openTimetableScreen(context) }
}

/**
 * Produces "start - end" for today's lessons, and "date • start - end" otherwise.
 */
fun lessonSubtitle(ctx: Context, lessonWrapper: LessonWrapper): String {
    val startHour = lessonWrapper.getStartHourString(ctx)
    val endHour = lessonWrapper.getEndHourString(ctx)
    val dateText = formatLessonDate(lessonWrapper)

    return if (dateText.isBlank()) {
        "$startHour - $endHour"
    }
    else "$dateText • $startHour - $endHour"
}

/**
 * Mixes the color halfway with white, so pure red (255, 0, 0) becomes about (255, 127, 127).
 */
fun lightenColor(color: Color): Color
    = Color(ColorUtils.blendARGB(color.toArgb(), Color.White.toArgb(), 0.5f))

/**
 * Mixes in 40% black, so pure red becomes (153, 0, 0).
 */
fun darkenColor(color: Color): Color
    = Color(ColorUtils.blendARGB(color.toArgb(), Color.Black.toArgb(), 0.4f))

/**
 * Returns an empty string when the lesson falls on today's date. Otherwise it formats the date
 * with dayFormatter and capitalizes the first character under the default locale.
 */
fun formatLessonDate(lessonWrapper: LessonWrapper): String {
    val date = lessonWrapper.date
    if (date.isEqual(LocalDate.now())) {
        return ""
    }
    return date.format(DateFormatters.dayFormatter).replaceFirstChar {
        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
    }
}

/**
 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context such as a
 * widget. CLEAR_TASK only works together with it and replaces any existing task.
 */
fun openCommitActivity(context: Context) {
    val intent = Intent(context, CommitActivity::class.java)
        .putExtra("entity_type", 3)
        .apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
    ContextCompat.startActivity(context, intent, null)
}

/**
 * Passes the timetable navigation identifier so MainActivity can open on that screen, starting in
 * a fresh task the same way openCommitActivity does.
 */
fun openTimetableScreen(context: Context) {
    val intent = Intent(context, MainActivity::class.java)
        .putExtra("k_override_identifier", NavigationItem.TIMETABLE.identifier)
        .apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
    ContextCompat.startActivity(context, intent, null)
}
