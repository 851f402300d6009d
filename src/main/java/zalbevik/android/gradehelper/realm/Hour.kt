package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable

/** One period of a timetable's schedule; [startTime] and [endTime] are minutes of the day. */
@Serializable
class Hour(
    val period: Int,
    val startTime: Long,
    val endTime: Long
)
