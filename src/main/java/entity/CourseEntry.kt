@file:UseSerializers(LocalDateTimeIso::class)

package entity

import androidx.annotation.StringRes
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.LocalDateTimeIso

/**
 * An attendance record: an absence or a delay at [dateTime] (midnight when an absence has no
 * time), with the editor's [checked] switch and a note. [plannerId] is set by the repository.
 */
@Serializable
class CourseEntry(
    val id: String,
    val remoteId: String?,
    val category: EntryCategory,
    val dateTime: LocalDateTime,
    val checked: Boolean,
    val note: String
) {
    var plannerId: String? = null

    enum class EntryCategory(@StringRes val labelRes: Int) {
        ABSENT(R.string.attendance_category_absent),
        DELAY(R.string.attendance_category_delay)
    }
}
