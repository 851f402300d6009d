@file:UseSerializers(LocalDateIso::class, LocalDateTimeIso::class)

package model

import androidx.annotation.StringRes
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.LocalDateIso
import zalbevik.android.gradehelper.realm.LocalDateTimeIso
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term

/**
 * A grade: [value] on the current grading system's scale, [weight] in percent (0–100), for one
 * subject and term.
 */
@Serializable
class Mark(
    val id: String,
    val remoteId: String?,
    val subject: Subject,
    val term: Term,
    val value: Double,
    val weight: Double,
    val category: Category,
    val note: String,
    val date: LocalDate,
    val createdAt: LocalDateTime
) {
    /** The subject's name, so a list of marks can be looked up by name. */
    val name: String get() = subject.name

    /** Kind of test the grade was given for. */
    enum class Category(@StringRes val titleRes: Int) {
        WRITTEN(R.string.mark_category_written),
        ORAL(R.string.mark_category_oral),
        PRACTICAL(R.string.mark_category_practical)
    }
}
