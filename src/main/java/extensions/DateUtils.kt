package extensions

import android.content.Context
import android.text.format.DateFormat
import com.google.android.material.timepicker.TimeFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

/** Conversions between LocalDate and the UTC milliseconds Material's pickers use. */
object DateUtils {
    fun toEpochMillis(date: LocalDate): Long = date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    fun utcCalendar(): Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    fun toLocalDate(calendar: Calendar): LocalDate =
        LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))

    /** The time picker's clock format: 24 hours when the device uses it, else 12. */
    fun timeFormat(context: Context): Int =
        if (DateFormat.is24HourFormat(context)) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H
}
