@file:UseSerializers(LocalDateTimeIso::class)

package zalbevik.android.gradehelper.realm

import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * A subject of a planner, with its teachers and terms embedded. Archived subjects are kept but
 * left out of pickers.
 */
@Serializable
data class Subject(
    val id: String,
    val plannerId: String?,
    val remoteId: String?,
    val teachers: List<Teacher>?,
    val terms: List<Term>?,
    val name: String,
    val color: Int,
    val subtitle: String?,
    val description: String?,
    val createdAt: LocalDateTime?,
    val archived: Boolean = false
)
