/*
 * Renders a Glance home-screen widget from the stored UpcomingClassState. provideGlance hands off
 * to Content, which picks a view by state: empty while Idle, an error view with a retry action on
 * Error, and for Loaded one of two layouts chosen by widget width and Android version. The
 * two-pane layout pairs a gradient card for the first lesson with a list of the following ones;
 * the thin layout is a single list. Both layouts share the header and the remaining-count footer,
 * and open the timetable screen on click. The card's gradient is painted into a small Bitmap by
 * createGradientBitmap.
 */
package app.widgets.combo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.appWidgetBackground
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
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.unit.ColorProvider
import app.widgets.shared.ErrorView
import app.widgets.shared.LessonView
import app.widgets.shared.lessonSubtitle
import app.widgets.shared.openTimetableScreen
import widgetui.WidgetBox
import widgetui.WidgetText
import widgetui.WidgetTheme
import widgetui.stringResource
import widgetui.widgetRoot
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import zalbevik.android.gradehelper.widgets.combo.UpdateInfoAction
import zalbevik.android.gradehelper.widgets.upcoming.UpcomingClassState
import zalbevik.android.gradehelper.widgets.upcoming.UpcomingStateDefinition
import kotlin.math.roundToInt

/**
 * Combo timetable widget.
 *
 * Shows the next class next to the list of the following classes.
 */
class TimetableComboWidget : GlanceAppWidget() {
    /**
     * Exact mode makes LocalSize report the widget's real size; the width breakpoint, the bitmap
     * dimensions and the text width limits all depend on it.
     */
    override val sizeMode = SizeMode.Exact
    /**
     * currentState<UpcomingClassState>() in Content reads its value through this definition, so
     * the two must agree on type.
     */
    override val stateDefinition = UpcomingStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content()
        }
    }

    @Composable
    private fun Content() {
        val size = LocalSize.current
        WidgetTheme {
            val state = currentState<UpcomingClassState>()

            // The three branches cover the states handled here; Idle draws an empty themed box
            // until data arrives.
            when (state) {
                UpcomingClassState.Idle -> {
                    WidgetBox(contentAlignment = Alignment.Center) { }
                }
                is UpcomingClassState.Loaded -> {
                    // The two-pane layout needs at least 260dp and Android 12 (S) or later;
                    // otherwise the thin list is used. For example, a 300dp widget on API 30 still
                    // gets WidgetThin.
                    if (size.width >= 260.dp) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            WidgetMedium(state = state)
                        } else {
                            WidgetThin(state = state)
                        }
                    } else {
                        WidgetThin(state = state)
                    }
                }
                is UpcomingClassState.Error -> {
                    // The error view's action runs UpdateInfoAction as a callback.
                    ErrorView(actionRunCallback<UpdateInfoAction>())
                }
            }
        }
    }

    @Composable
    private fun TopText(
        modifier: GlanceModifier = GlanceModifier,
    ) {
        val context = LocalContext.current
        // Single-line header in the theme's primary color, shared by both layouts.
        WidgetText(
            modifier = modifier,
            text = stringResource(R.string.widget_timetable_upcoming_class_header),
            color = WidgetTheme.colors.primary,
            fontSize = 15,
            fontFamily = FontUtils.titleFont(context),
            maxLines = 1,
        )
    }

    @Composable
    private fun NextClassView(
        modifier: GlanceModifier = GlanceModifier,
        state: UpcomingClassState.Loaded
    ) {
        val context = LocalContext.current
        val size = LocalSize.current

        // The card shows the first lesson; WidgetMedium calls this only when the list is
        // non-empty, so it is not null there.
        val upcomingClass = state.info.lessons.firstOrNull()
        val lesson = upcomingClass?.lesson
        val subject = lesson?.subject
        // The title falls back from the subject name to the lesson name, then to an empty string.
        val title = subject?.name ?: lesson?.name ?: ""
        // The accent color follows the same fallback order, ending at gray.
        val accentSource = subject?.color ?: lesson?.color ?: Color.Gray.toArgb()
        val accent = Color(accentSource)

        // Gradient card background, drawn at a reduced resolution
        val density = context.resources.displayMetrics.density
        // Width is half the widget because the card takes one of two equal-weight panes;
        // createGradientBitmap then divides both sides by 8. For example, 300x150dp at density 2
        // gives 300x300px, then a 37x37 bitmap. The end color is the accent moved 30% toward
        // white.
        val cardBitmap = createGradientBitmap(
            (size.width.value * density * 0.5F).roundToInt(),
            (size.height.value * density).roundToInt(),
            accent.toArgb(),
            lerp(accent, Color.White, 0.3F).toArgb()
        )
        Box(modifier = modifier.background(ImageProvider(cardBitmap)), contentAlignment = Alignment.BottomStart) {
            Column(modifier = GlanceModifier.fillMaxHeight().padding(horizontal = 16.dp, vertical = 12.dp)) {
                // Half the widget width minus 32dp (the column's 16dp padding on each side), in
                // pixels. For example, 300dp at density 2 gives (150 - 32) * 2 = 236px.
                val textWidth = (size.width.value / 2 - 32) * density
                WidgetText(
                    text = title,
                    color = ColorProvider(Color.White),
                    fontSize = 24,
                    fontFamily = FontUtils.titleFont(context),
                    maxWidth = textWidth.roundToInt(),
                    maxLines = 2,
                )
                WidgetText(
                    modifier = GlanceModifier.padding(top = 8.dp),
                    text = upcomingClass?.let { lessonSubtitle(context, it) } ?: "",
                    color = ColorProvider(Color.White.copy(alpha = 0.8F)),
                    fontSize = 15,
                    fontFamily = FontUtils.bodyFont(context),
                    maxWidth = textWidth.roundToInt(),
                    maxLines = 2,
                )
            }
            // The second lesson, if any, appears as a row at the bottom of the card; with only one
            // lesson the row is skipped.
            val nextLesson = state.info.lessons.drop(1).firstOrNull()?.lesson
            if (nextLesson == null) {
                // No following class to show
            } else {
                // The enclosing Box aligns children BottomStart, so this row sits at the card's
                // bottom, over the column drawn before it.
                Box(modifier = GlanceModifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp)) {
                    val rowColor = lerp(accent, Color.White, 0.3F)
                    // In dp and 32dp narrower than textWidth; it is converted to pixels with
                    // density when passed as maxWidth.
                    val nameWidth = size.width.value / 2 - 32 - 32
                    Row(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .background(rowColor)
                            .cornerRadius(8.dp)
                            .padding(horizontal = 8.dp)
                            .padding(top = 8.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            ImageProvider(R.drawable.ic_arrow_right_white),
                            contentDescription = null,
                            modifier = GlanceModifier.size(width = 18.dp, height = 20.dp).padding(top = 2.dp),
                            colorFilter = ColorFilter.tint(ColorProvider(Color.White))
                        )
                        Spacer(GlanceModifier.width(6.dp))
                        // The row's own color is also passed as the text background so it matches
                        // the rounded row.
                        WidgetText(
                            text = nextLesson.subject?.name ?: nextLesson.name ?: "",
                            color = ColorProvider(Color.White),
                            backgroundColor = ColorProvider(rowColor),
                            fontSize = 16,
                            fontFamily = FontUtils.bodyFont(context),
                            maxWidth = (nameWidth * density).roundToInt(),
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun BottomText(state: UpcomingClassState.Loaded) {
        val context = LocalContext.current
        // done counts the day's lessons before the current instant. The format receives total -
        // done, which equals lessonsAtDateFromInstantCount. For example, 6 lessons with 4 still
        // ahead gives arguments 4 and 6.
        val total = state.info.lessonsAtDateCount
        val done = state.info.lessonsAtDateCount - state.info.lessonsAtDateFromInstantCount

        WidgetText(
            text = if (total > 0) {
                // Read through the Context because the string needs format arguments.
                LocalContext.current.getString(R.string.widget_timetable_upcoming_class_format, total - done, total)
            } else {
                stringResource(R.string.widget_timetable_upcoming_class_none)
            },
            color = WidgetTheme.colors.primary,
            fontSize = 14,
            fontFamily = FontUtils.bodyFont(context),
        )
    }

    @Composable
    private fun UpcomingView(
        modifier: GlanceModifier = GlanceModifier,
        state: UpcomingClassState.Loaded
    ) {
        val size = LocalSize.current

        // Header, scrollable list and footer; the list takes the leftover height via
        // defaultWeight.
        Column(modifier = modifier.fillMaxHeight()) {
            TopText(modifier = GlanceModifier.padding(bottom = 6.dp))
            LazyColumn(
                modifier = GlanceModifier.defaultWeight(),
            ) {
                // drop(1) skips the lesson already shown on the card, and take(10) caps the list
                // at ten rows; with a single lesson the list is empty.
                val filteredClasses = state.info.lessons.drop(1).take(10)
                items(filteredClasses) { upcoming ->
                    LessonView(
                        lessonWrapper = upcoming,
                        width = size.width / 2,
                    )
                }
            }
            Box(
                content = { BottomText(state) },
                modifier = GlanceModifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }

    @Composable
    private fun EmptyState() {
        // Full-size empty box used as the base layer when there are no lessons.
        Box(
            contentAlignment = Alignment.Center,
            modifier = GlanceModifier.fillMaxSize(),
        ) { }
    }

    @Composable
    private fun WidgetMedium(state: UpcomingClassState.Loaded) {
        val context = LocalContext.current
        // With no lessons the card is replaced by a stack of layers: the empty box, the footer
        // pinned bottom-start, and the header last so it sits at the top-left.
        if (state.info.lessons.isEmpty()) {
            WidgetBox(
                modifier = GlanceModifier.clickable {
                    openTimetableScreen(context)
                },
                contentAlignment = Alignment.TopStart,
                content = {
                    EmptyState()
                    Box(
                        modifier = GlanceModifier.fillMaxSize(),
                        contentAlignment = Alignment.BottomStart,
                        content = { BottomText(state) },
                    )
                    TopText()
                },
            )
        } else {
            // Both children use defaultWeight inside a full-size Row, splitting the width equally;
            // this is why other sizes here use half of LocalSize.
            Box(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .appWidgetBackground()
                    .background(WidgetTheme.colors.background)
                    .clickable {
                        openTimetableScreen(context)
                    },
                contentAlignment = Alignment.TopStart,
                content = {
                    Row(
                        modifier = GlanceModifier.fillMaxSize(),
                        content = {
                            NextClassView(
                                modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                                state = state,
                            )
                            UpcomingView(
                                modifier = GlanceModifier.defaultWeight().padding(
                                    horizontal = 16.dp,
                                    vertical = 12.dp,
                                ),
                                state = state,
                            )
                        }
                    )
                },
            )
        }
    }

    /**
     * Used for narrow widgets and for Android versions below S, whatever the width.
     */
    @Composable
    private fun WidgetThin(state: UpcomingClassState.Loaded) {
        val context = LocalContext.current
        val isEmpty = state.info.lessons.isEmpty()
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .appWidgetBackground()
                .background(WidgetTheme.colors.background)
                .widgetRoot()
                .clickable {
                    openTimetableScreen(context)
                },
            contentAlignment = Alignment.TopStart,
            content = {
                if (isEmpty) {
                    EmptyState()
                    // Unlike the medium empty state, the footer here gets the same 16/12dp padding
                    // as the list layout.
                    Box(
                        modifier = GlanceModifier.fillMaxSize().padding(
                            horizontal = 16.dp,
                            vertical = 12.dp,
                        ),
                        contentAlignment = Alignment.BottomStart,
                        content = { BottomText(state = state) },
                    )
                    // Added last so it is drawn above the two layers before it.
                    TopText()
                } else {
                    Column(
                        modifier = GlanceModifier.fillMaxHeight().padding(
                            horizontal = 16.dp,
                            vertical = 12.dp,
                        ),
                        content = {
                            TopText(modifier = GlanceModifier.padding(bottom = 6.dp))
                            LazyColumn(
                                modifier = GlanceModifier.defaultWeight(),
                            ) {
                                // Here the first lesson is included, since there is no card, and
                                // at most ten rows are shown; LessonView gets no width argument.
                                val filteredClasses = state.info.lessons.take(10)
                                items(filteredClasses) { upcoming ->
                                    LessonView(
                                        lessonWrapper = upcoming,
                                    )
                                }
                            }
                            Box(
                                content = { BottomText(state = state) },
                                modifier = GlanceModifier.fillMaxWidth().padding(top = 4.dp),
                            )
                        },
                    )
                }
            },
        )
    }

    /**
     * Paints a gradient at 1/scale of the requested size to keep the bitmap small. Integer
     * division truncates, so width and height must each be at least scale, or createBitmap
     * receives a zero dimension and rejects it.
     */
    private fun createGradientBitmap(
        width: Int,
        height: Int,
        startColor: Int,
        endColor: Int,
        scale: Int = 8,
    ): Bitmap {
        val scaledWidth = width / scale
        val scaledHeight = height / scale
        val bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bottom = scaledHeight.toFloat()
        val right = scaledWidth.toFloat()
        val paint = Paint()
        // Diagonal gradient from the bottom-left to the top-right corner
        paint.shader = LinearGradient(0.0F, bottom, right, 0.0F, startColor, endColor, Shader.TileMode.CLAMP)
        // Fills the whole bitmap, so no pixel is left transparent.
        canvas.drawRect(0.0F, 0.0F, right, bottom, paint)
        // The small bitmap is used as the card Box's background image and is drawn at the size of
        // that Box.
        return bitmap
    }
}
