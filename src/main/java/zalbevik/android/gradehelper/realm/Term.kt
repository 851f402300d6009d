@file:UseSerializers(LocalDateIso::class)

package zalbevik.android.gradehelper.realm

import android.content.Context
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * A school term. Compared by value, so pickers can match terms by equals.
 */
@Serializable
data class Term(
    val id: Long,
    val plannerId: String?,
    val name: String,
    val startDate: LocalDate?,
    val endDate: LocalDate?
) {

    /**
     * The term's name, or when the name is blank its dates as "start – end" in the medium date
     * style of [locale]. A missing date is left out.
     */
    fun getDisplayName(context: Context, locale: Locale): String {
        if (name.isNotBlank()) return name
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
        return listOfNotNull(startDate, endDate).joinToString(" – ") { formatter.format(it) }
    }

    companion object {
        /** The first term whose start..end range (both inclusive) contains [date], or null. */
        fun findByDate(terms: List<Term>, date: LocalDate): Term? =
            terms.firstOrNull { term ->
                val start = term.startDate
                val end = term.endDate
                start != null && end != null && !date.isBefore(start) && !date.isAfter(end)
            }
    }
}
