package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable

/** A planner: the container every other entity belongs to, by [id]. */
@Serializable
class Planner(
    val id: String,
    val name: String
)
