/*
 * Shared Glance helpers for the home-screen widgets: theme colours, the root background modifier,
 * a text that takes its width in pixels, and string and locale lookups read from LocalContext.
 * WidgetBox puts the root background with no padding first and the caller's modifier after it.
 */
package widgetui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProviders
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontFamily
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import java.util.Locale

/** The theme of every home-screen widget: Glance's Material colours. */
@Composable
fun WidgetTheme(content: @Composable () -> Unit) = GlanceTheme(content = content)

/**
 * Shares the name of the WidgetTheme composable, so callers write WidgetTheme.colors; the getter
 * can be read only during composition.
 */
object WidgetTheme {
    val colors: ColorProviders
        @Composable get() = GlanceTheme.colors
}

/** A full-size box on the widget background. */
@Composable
fun WidgetBox(
    modifier: GlanceModifier = GlanceModifier,
    contentAlignment: Alignment,
    content: @Composable () -> Unit
) = Box(widgetBackground(0.dp, 0.dp).then(modifier), contentAlignment, content)

/** A text; [maxWidth] is in pixels and becomes the width of the text. */
@Composable
fun WidgetText(
    modifier: GlanceModifier = GlanceModifier,
    text: String,
    color: ColorProvider,
    fontSize: Int,
    fontFamily: FontFamily,
    maxWidth: Int? = null,
    maxLines: Int = Int.MAX_VALUE,
    strikethrough: Boolean = false,
    backgroundColor: ColorProvider? = null
) {
    // Pixels become dp by dividing by the density: 300 px at density 2.0 gives a width of 150 dp.
    val density = LocalContext.current.resources.displayMetrics.density
    var textModifier = modifier
    if (maxWidth != null) textModifier = textModifier.width((maxWidth / density).dp)
    // A background is added only when a colour is given.
    if (backgroundColor != null) textModifier = textModifier.background(backgroundColor)
    val decoration = if (strikethrough) TextDecoration.LineThrough else null
    // The default of Int.MAX_VALUE lines means the text is never cut off by line count.
    Text(text, textModifier, TextStyle(color, fontSize.sp, textDecoration = decoration, fontFamily = fontFamily), maxLines)
}

/**
 * Resolved through the widget's LocalContext, so the text follows that context's configuration.
 */
@Composable
fun stringResource(@StringRes id: Int): String = LocalContext.current.getString(id)

/**
 * The first locale in the configuration's list is the user's preferred one.
 */
@Composable
fun currentLocale(): Locale = LocalContext.current.resources.configuration.locales[0]

/** The root of a widget: full size, widget background and corners, then the padding. */
@Composable
fun widgetBackground(horizontal: Dp, vertical: Dp): GlanceModifier =
    GlanceModifier.fillMaxSize()
        .appWidgetBackground()
        .background(WidgetTheme.colors.widgetBackground)
        .widgetRoot()
        .padding(horizontal = horizontal, vertical = vertical)

/** The system's widget corner radius (Android 12 and later; older versions ignore it). */
fun GlanceModifier.widgetRoot(): GlanceModifier =
    cornerRadius(android.R.dimen.system_app_widget_background_radius)
