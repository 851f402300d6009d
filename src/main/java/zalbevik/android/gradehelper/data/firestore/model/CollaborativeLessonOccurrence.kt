package zalbevik.android.gradehelper.data.firestore.model

import kotlinx.serialization.Serializable
import zalbevik.android.gradehelper.realm.LessonOccurrence

/** A lesson occurrence of a [CollaborativeTimetable], keyed by its id and lesson id. */
@Serializable
data class CollaborativeLessonOccurrence(
    val id: String,
    val lessonId: String?,
    val occurrence: LessonOccurrence
) {
    constructor(occurrence: LessonOccurrence) : this(occurrence.id, occurrence.lessonId, occurrence)
}
