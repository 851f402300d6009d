/*
 * Supplies ready-made composable lambdas for Glance agenda widgets, so callers can pass them
 * straight into slot parameters instead of writing inline content. There are placeholder variants
 * for column slots, a bare placeholder, and a no-op row slot. Two small decorative icons share the
 * same size and the theme's onSurfaceVariant tint, so they match the secondary text around them.
 */
package app.widgets.shared

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.size
import zalbevik.android.gradehelper.R
import widgetui.WidgetTheme

internal object AgendaComposables {

    /**
     * Adds an 8dp gap after the placeholder, so the next item in the column does not sit flush
     * against it.
     */
    val placeholderWithSpacer: @Composable ColumnScope.() -> Unit = {
        AgendaPlaceholder()
        Spacer(
            modifier = GlanceModifier
                .height(8.dp)
        )
    }

    /**
     * Renders nothing, for row slots where no trailing content should appear.
     */
    val emptyRowContent: @Composable RowScope.() -> Unit = {}

    val placeholder: @Composable () -> Unit = {
        AgendaPlaceholder()
    }

    // Bell icon ----------------------------------------------------------------------------------
    val bellIcon: @Composable () -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.ic_bell_outline),
            contentDescription = null,
            modifier = GlanceModifier
                .size(14.dp),
            colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurfaceVariant)
        )
    }

    // Paperclip icon -----------------------------------------------------------------------------
    val paperclipIcon: @Composable () -> Unit = {
        Image(
            provider = ImageProvider(R.drawable.ic_paperclip),
            contentDescription = null,
            modifier = GlanceModifier
                .size(14.dp),
            colorFilter = ColorFilter.tint(WidgetTheme.colors.onSurfaceVariant)
        )
    }
}
