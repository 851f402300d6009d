package ik

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import ek.EntityDao
import ik.BaseRepository.DataSource
import java.time.LocalDate
import kotlinx.coroutines.flow.map
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.EventType
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.TaskEvent

/**
 * Agenda events: tests (TaskEvent) are kept in [examDao], homework and events in [eventDao]. With a
 * [subjectRepo], an event's subject is re-read from the subject table.
 */
class EventRepo(
    context: Context,
    plannerRepo: PlannerRepo,
    private val subjectRepo: SubjectRepo?,
    private val eventDao: EntityDao<AgendaEvent>,
    private val eventTypeDao: EntityDao<EventType>,
    private val examDao: EntityDao<TaskEvent>
) {
    class Snapshot(val events: List<AgendaEvent>, val eventTypes: List<EventType>)

    suspend fun readAll() = Snapshot(all(), eventTypeDao.all())

    suspend fun replaceAll(snapshot: Snapshot) {
        eventDao.replaceAll(snapshot.events.filter { it !is TaskEvent })
        examDao.replaceAll(snapshot.events.filterIsInstance<TaskEvent>())
        eventTypeDao.replaceAll(snapshot.eventTypes)
    }

    /** The planner's events dated [start] to [end], both included; deleted ones too. */
    suspend fun getEntries(plannerId: String, start: LocalDate, end: LocalDate, source: DataSource = DataSource.LOCAL) =
        ofPlanner(plannerId).filter { !it.date.isBefore(start) && !it.date.isAfter(end) }

    suspend fun getEntry(plannerId: String, id: String): AgendaEvent? = ofPlanner(plannerId).firstOrNull { it.id == id }

    /** Writes [event] over its stored row; false when there is none. */
    suspend fun updateEntry(event: AgendaEvent): Boolean = (find(event.id) != null).also { if (it) insert(event) }

    fun insert(event: AgendaEvent) = if (event is TaskEvent) examDao.upsert(event) else eventDao.upsert(event)

    /** Marks the event deleted: it stays stored but is left out of the lists. */
    fun delete(id: String) = find(id)?.let { it.isDeleted = true; insert(it) }

    fun getEvents(plannerId: String): LiveData<List<AgendaEvent>> =
        eventDao.changes.map { ofPlanner(plannerId).filterNot { it.isDeleted } }.asLiveData()

    fun getEventTypes(plannerId: String): LiveData<List<EventType>> =
        eventDao.changes.map { eventTypeDao.all().filter { it.plannerId == plannerId } }.asLiveData()

    private fun all(): List<AgendaEvent> = eventDao.all() + examDao.all()

    private fun find(id: String) = all().firstOrNull { it.id == id }

    private fun ofPlanner(plannerId: String) = all().filter { it.plannerId == plannerId }.onEach { event ->
        val repo = subjectRepo ?: return@onEach
        when (event) {
            is LessonEvent -> event.subject = event.subject?.let { repo.find(it.id) ?: it }
            is TaskEvent -> event.subject = event.subject?.let { repo.find(it.id) ?: it }
            else -> {}
        }
    }
}
