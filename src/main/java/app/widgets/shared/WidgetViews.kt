/*
 * Small Glance pieces shared by the app widgets: an error panel whose tap runs a caller-given
 * action, a full-width grey placeholder bar and a 48 dp picture for empty days.
 */
package app.widgets.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.size
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.utilities.FontUtils
import widgetui.WidgetBox
import widgetui.WidgetText
import widgetui.WidgetTheme
import widgetui.stringResource

/** Shown when a widget's data could not be loaded; a tap runs [action] (a new load). */
@Composable
fun ErrorView(action: Action) {
    val context = LocalContext.current
    // The clickable modifier sits on the outer box, so a tap anywhere in it, not only on the retry
    // label, runs action.
    WidgetBox(modifier = GlanceModifier.clickable(action), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The message uses the body font and surface text colour; the retry label below uses
            // the title font and the primary colour.
            WidgetText(
                text = stringResource(R.string.message_error),
                color = WidgetTheme.colors.onSurface,
                fontSize = 14,
                fontFamily = FontUtils.bodyFont(context),
            )
            WidgetText(
                text = stringResource(R.string.label_retry),
                color = WidgetTheme.colors.primary,
                fontSize = 14,
                fontFamily = FontUtils.titleFont(context),
            )
        }
    }
}

/** A grey bar standing in for an agenda row. */
@Composable
fun AgendaPlaceholder() {
    // The empty content lambda draws nothing; the bar is just its 48 dp height, 8 dp rounded
    // corners and surfaceVariant fill.
    Box(
        modifier = GlanceModifier.fillMaxWidth().height(48.dp).cornerRadius(8.dp)
            .background(WidgetTheme.colors.surfaceVariant)
    ) {}
}

/** The picture in the middle of a day without classes. */
@Composable
fun LessonEmptyIndicator() {
    // A null contentDescription marks the image as decorative, so accessibility services skip it.
    Image(ImageProvider(R.drawable.ic_set_error_state_06), contentDescription = null, modifier = GlanceModifier.size(48.dp))
}
