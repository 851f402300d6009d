package styles

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colours of an ActionButton, read from the theme. */
class ButtonStyle(val container: @Composable () -> Color, val content: @Composable () -> Color) {
    companion object {
        /** For actions that delete or leave something. */
        val destructive = ButtonStyle({ MaterialTheme.colorScheme.errorContainer }, { MaterialTheme.colorScheme.onErrorContainer })
    }
}
