package datekeys

import kotlinx.datetime.LocalDate
import kotlinx.datetime.toKotlinLocalDate

/** The key a day's events are grouped under in the widget states. */
fun toDayKey(date: java.time.LocalDate): LocalDate = date.toKotlinLocalDate()
