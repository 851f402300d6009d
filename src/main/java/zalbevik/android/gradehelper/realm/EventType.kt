package zalbevik.android.gradehelper.realm

import kotlinx.serialization.Serializable

/** A user-defined kind of agenda event, with its own colour. */
@Serializable
class EventType(
    val id: String,
    val plannerId: String?,
    val name: String,
    val color: Int
)
