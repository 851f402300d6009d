package zalbevik.android.gradehelper.widgets.upcoming

import kotlinx.serialization.Serializable
import model.LessonWrapper

/**
 * LessonWrapper must also be serializable for the generated serializer to compile.
 */
@Serializable
data class TimetableUpcomingClassData(
        val lessons: List<LessonWrapper>,
        val lessonsAtDateCount: Int,
        val lessonsAtDateFromInstantCount: Int
)
