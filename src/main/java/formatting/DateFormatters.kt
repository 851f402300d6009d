package formatting

import java.time.format.DateTimeFormatter

/** The app's date formats, in the default locale. */
object DateFormatters {
    val dayOfWeek: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE")
    val dayOfMonth: DateTimeFormatter = DateTimeFormatter.ofPattern("d")
}
