package utils

import java.util.Locale

/** The text with its first letter in upper case (default locale), e.g. "lunedì" → "Lunedì". */
fun String.capitalizeFirst(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
