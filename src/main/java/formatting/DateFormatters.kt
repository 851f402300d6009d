/*
 * Shared java.time formatters, each built once from a pattern and reused, since DateTimeFormatter
 * is immutable.
 */
package formatting

import java.time.format.DateTimeFormatter

/** The app's date formats, in the default locale. */
object DateFormatters {
    /**
     * EEEE prints the full weekday name and EEE the short one, in the default locale read when
     * this object is first loaded.
     */
    val dayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE")
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM")
    val dateWithYearFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy")
    val monthYear: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM yyyy")
    val dayOfWeek: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE")
    val dayOfMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("d")
}
