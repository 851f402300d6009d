package utils

/** The text with its first letter in upper case. */
fun String.capitalizeFirst(): String = replaceFirstChar { it.titlecase() }
