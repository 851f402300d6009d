package zalbevik.android.gradehelper.data.firestore.model

import kotlinx.serialization.Serializable
import zalbevik.android.gradehelper.realm.Lesson

/** A lesson of a [CollaborativeTimetable]. */
@Serializable
class CollaborativeLesson : Lesson {

    /** A copy of [lesson], including its timetable and occurrences. */
    constructor(lesson: Lesson) : super(lesson)
}
