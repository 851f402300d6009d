package zalbevik.android.gradehelper.widgets.upcoming

import kotlinx.serialization.Serializable
import lessons.LessonItem

/**
 * LessonItem must also be serializable for the generated serializer to compile.
 */
@Serializable
data class TimetableUpcomingClassData(
        val lessons: List<LessonItem>,
        val lessonsAtDateCount: Int,
        val lessonsAtDateFromInstantCount: Int
)
