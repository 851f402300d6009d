package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A lesson of a timetable. Only [timetableId] is stored; [timetable] and [occurrences] are set by
 * whoever loads or saves the lesson. Open, so a shared lesson (CollaborativeLesson) can extend it.
 */
@Serializable
open class Lesson(
    var id: String,
    var plannerId: String?,
    var timetableId: String?,
    var name: String?,
    var color: Int,
    var location: String?,
    var description: String?,
    var subject: Subject?,
    var teachers: List<Teacher>?
) {
    @Transient
    var timetable: Timetable? = null

    @Transient
    var occurrences: List<LessonOccurrence>? = null

    /** A copy of [other], including its timetable and occurrences. */
    constructor(other: Lesson) : this(
        other.id,
        other.plannerId,
        other.timetableId,
        other.name,
        other.color,
        other.location,
        other.description,
        other.subject,
        other.teachers
    ) {
        timetable = other.timetable
        occurrences = other.occurrences
    }
}
