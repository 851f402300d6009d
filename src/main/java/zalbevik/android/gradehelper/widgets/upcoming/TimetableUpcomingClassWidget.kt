/*
 * Renders a home-screen Glance widget from the UpcomingClassState that its state definition
 * provides. Content picks a view by state: a spinner while Idle, an error view that reruns
 * UpdateInfoAction on Error, and the lesson layout when Loaded. Widget then shows either an empty
 * message or up to ten LessonView rows. Both of those layouts share the TopText header, which
 * holds a reload icon and an add icon, and the BottomText footer, which holds a count. Tapping
 * anywhere else on the widget opens the timetable screen.
 */
package zalbevik.android.gradehelper.widgets.upcoming

import android.content.Context
import androidx.compose.runtime.Composable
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
import app.widgets.shared.ErrorView
import app.widgets.shared.LessonView
import app.widgets.shared.openCommitActivity
import app.widgets.shared.openTimetableScreen
import widgetui.WidgetBox
import widgetui.WidgetText
import widgetui.WidgetTheme
import widgetui.stringResource
import widgetui.widgetBackground

class TimetableUpcomingClassWidget : GlanceAppWidget() {

    /**
     * With SizeMode.Exact the content is composed against the widget's actual current size rather
     * than a fixed set of sizes.
     */
    override val sizeMode: SizeMode = SizeMode.Exact
    /**
     * Supplies the stored UpcomingClassState that currentState reads in Content, so changes to
     * that state are what redraw the widget.
     */
    override val stateDefinition = UpcomingStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { Content() }
    }

    @Composable
    private fun BottomText(info: UpcomingClassState.Loaded) {
        val context = LocalContext.current

        // count is every lesson on the date, and position is how many of them come before the
        // instant. For example, count 6 and lessonsAtDateFromInstantCount 4 give position 2, so
        // the format receives 4 and 6.
        val count = info.info.lessonsAtDateCount
        val position = info.info.lessonsAtDateCount - info.info.lessonsAtDateFromInstantCount
        // A count of zero falls through to the "none" string instead of formatting a 0 of 0 text.
        val text = when {
            count > 0 -> LocalContext.current.getString(
                R.string.widget_timetable_upcoming_class_format,
                count - position,
                count
            )

            else -> stringResource(R.string.widget_timetable_upcoming_class_none)
        }

        WidgetText(
            text = text,
            color = WidgetTheme.colors.onSurface,
            fontSize = 14,
            fontFamily = FontUtils.bodyFont(context)
        )
    }

    @Composable
    private fun Content() {
        WidgetTheme {
            // Idle is matched by equality and the other two cases by type, so each state maps to
            // exactly one view.
            when (val info = currentState<UpcomingClassState>()) {
                // A centered spinner fills the widget until data is loaded or fails.
                UpcomingClassState.Idle -> WidgetBox(contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

                is UpcomingClassState.Loaded -> Widget(info)
                is UpcomingClassState.Error -> ErrorView(actionRunCallback<UpdateInfoAction>())
            }
        }
    }

    @Composable
    private fun EmptyState() {
        // The box fills the whole area, so the message is centered on the widget itself. In
        // Widget, the header and footer are drawn over it in the same Box.
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            WidgetText(
                text = stringResource(R.string.widget_timetable_upcoming_class_none),
                color = WidgetTheme.colors.onSurface,
                fontSize = 14,
                fontFamily = FontUtils.bodyFont(LocalContext.current)
            )
        }
    }

    @Composable
    private fun TopText(modifier: GlanceModifier = GlanceModifier) {
        val context = LocalContext.current
        // The outer Box stacks its children, so the title and the icon row overlap. The icons sit
        // at the top end, above the padded title.
        Box(
            modifier = modifier.fillMaxWidth()
        ) {
            // The end padding leaves room for the action icons drawn on top
            Box(
                modifier = GlanceModifier
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp + 72.dp)
            ) {
                WidgetText(
                    text = stringResource(R.string.widget_timetable_upcoming_class_header),
                    color = WidgetTheme.colors.onSurface,
                    fontSize = 15,
                    fontFamily = FontUtils.titleFont(context),
                    maxLines = 1
                )
            }

            // horizontalAlignment End pushes both icons to the right edge, in the space the title
            // leaves free.
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp, end = 8.dp),
                horizontalAlignment = Alignment.End
            ) {
                // The reload icon runs the same UpdateInfoAction callback that the error view uses
                // to retry.
                Image(
                    provider = ImageProvider(R.drawable.ic_reload),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable(actionRunCallback<UpdateInfoAction>())
                        .size(32.dp)
                        .padding(4.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface)
                )
                // The plus icon opens the commit activity instead of the timetable screen.
                Image(
                    provider = ImageProvider(R.drawable.ic_plus_circle),
                    contentDescription = null,
                    modifier = GlanceModifier
                        .clickable { openCommitActivity(context) }
                        .size(32.dp)
                        .padding(2.dp)
                        .cornerRadius(16.dp),
                    colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurface)
                )
            }
        }
    }

    @Composable
    private fun Widget(info: UpcomingClassState.Loaded) {
        val context = LocalContext.current
        // The layout depends only on the lessons list, not on lessonsAtDateCount. This means the
        // footer text can still show a count over an empty list.
        val isEmpty = info.info.lessons.isEmpty()
        // The background click opens the timetable screen. widgetBackground is given zero for both
        // of its dp arguments here.
        Box(
            modifier = widgetBackground(0.dp, 0.dp)
                .clickable { openTimetableScreen(context) },
            contentAlignment = Alignment.TopStart
        ) {
            when {
                // The Box stacks these three children in order, so the bottom-aligned footer and
                // the header are layered over the centered empty message.
                isEmpty -> {
                    EmptyState()
                    Box(
                        modifier = GlanceModifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 12.dp),
                        contentAlignment = Alignment.BottomStart
                    ) {
                        BottomText(info)
                    }
                    TopText()
                }

                else -> {
                    // The column places the header, the list and the footer from top to bottom.
                    Column(
                        modifier = GlanceModifier.fillMaxHeight()
                    ) {
                        TopText()
                        // defaultWeight lets the list take only the height left after the header
                        // and footer, which keeps the footer pinned at the bottom.
                        LazyColumn(
                            modifier = GlanceModifier.defaultWeight()
                        ) {
                            // Only the first ten lessons are listed
                            items(info.info.lessons.take(10)) { lesson ->
                                LessonView(
                                    modifier = GlanceModifier.padding(horizontal = 16.dp),
                                    lessonWrapper = lesson
                                )
                            }
                        }
                        // The footer uses the same BottomText as the empty layout, with extra top
                        // padding to separate it from the list.
                        Box(
                            modifier = GlanceModifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .padding(top = 4.dp, bottom = 12.dp)
                        ) {
                            BottomText(info)
                        }
                    }
                }
            }
        }
    }
}
