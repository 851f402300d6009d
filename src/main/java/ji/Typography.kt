package ji

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** Colour of the main text on the theme's surfaces. */
@Composable
fun primaryTextColor(): Color = MaterialTheme.colorScheme.onSurface

val titleFontFamily: FontFamily = FontFamily.SansSerif
