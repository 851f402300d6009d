package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable

/** A teacher of a planner. Pickers match teachers by [id], the lesson editor by [name]. */
@Serializable
data class Teacher(
    val id: String,
    val plannerId: String?,
    val name: String
)
