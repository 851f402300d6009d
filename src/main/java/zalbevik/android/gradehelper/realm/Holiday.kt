@file:UseSerializers(LocalDateIso::class)

package zalbevik.android.gradehelper.realm

import java.time.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/** A holiday of a planner, from [startDate] to [endDate] inclusive. */
@Serializable
class Holiday(
    val id: String,
    val plannerId: String?,
    val name: String,
    val startDate: LocalDate,
    val endDate: LocalDate
)
