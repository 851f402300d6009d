@file:UseSerializers(LocalDateIso::class, LocalDateTimeIso::class)

package zalbevik.android.gradehelper.realm

import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * An agenda entry of a planner. Exactly three kinds exist, so `when` over them needs no else.
 * [attachments] holds content URIs.
 */
@Serializable
sealed class AgendaEvent {
    abstract val id: String
    abstract val plannerId: String?
    abstract val title: String
    abstract val date: LocalDate
    abstract val location: String?
    abstract val reminders: List<LocalDateTime>?
    abstract val attachments: List<String>?
    abstract var isDeleted: Boolean
    abstract var archived: Boolean
}

/** Homework for a subject; done once [timestamp] is set. */
@Serializable
@SerialName("lesson")
class LessonEvent(
    override val id: String,
    override val plannerId: String?,
    override val title: String,
    override val date: LocalDate,
    override val location: String?,
    override val reminders: List<LocalDateTime>?,
    override val attachments: List<String>?,
    override var isDeleted: Boolean,
    override var archived: Boolean,
    var subject: Subject?,
    var timestamp: LocalDateTime?
) : AgendaEvent()

/** A test for a subject. It has no done state. */
@Serializable
@SerialName("task")
class TaskEvent(
    override val id: String,
    override val plannerId: String?,
    override val title: String,
    override val date: LocalDate,
    override val location: String?,
    override val reminders: List<LocalDateTime>?,
    override val attachments: List<String>?,
    override var isDeleted: Boolean,
    override var archived: Boolean,
    var subject: Subject?
) : AgendaEvent()

/**
 * A generic event with its own [color] and optional event type ([typeId]); done once [timestamp]
 * is set.
 */
@Serializable
@SerialName("exam")
class ExamEvent(
    override val id: String,
    override val plannerId: String?,
    override val title: String,
    override val date: LocalDate,
    override val location: String?,
    override val reminders: List<LocalDateTime>?,
    override val attachments: List<String>?,
    override var isDeleted: Boolean,
    override var archived: Boolean,
    val color: Int,
    val typeId: String?,
    var timestamp: LocalDateTime?
) : AgendaEvent()
