/*
 * Turns the event and task lists pushed in through setEventList and setTaskList, together with the
 * filter, into events: only dates from today on, done or archived entries hidden unless the filter
 * shows them, sorted by date. eventTypes follows the planner given to setPlanner, and courses
 * follows events. toggleCompleted and archive change the passed event in place and then write it
 * back through the repository. setWeekOffset feeds weekPage, which clamps it.
 */
package viewmodel

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import common.ConsumableEvent
import ik.EventRepo
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import util.combine2
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.realm.Timetable

/** When homework or an event was done; tests are never done. */
val AgendaEvent.completedAt: LocalDateTime?
    get() = when (this) {
        is LessonEvent -> timestamp
        is ExamEvent -> timestamp
        is TaskEvent -> null
    }

/** The agenda's events from today on, as the filter shows them, and what the screen asks of them. */
class AgendaViewModel(application: Application, private val eventRepository: EventRepo) :
    AndroidViewModel(application) {

    /**
     * Defaults show only pending items of every kind in the upcoming view.
     */
    data class Filter(
        val showCompleted: Boolean = false,
        val viewMode: ViewMode = ViewMode.UPCOMING,
        val listType: ListType = ListType.ALL
    )

    enum class ViewMode(@StringRes val titleRes: Int) {
        UPCOMING(R.string.agenda_mode_upcoming), LIST(R.string.agenda_mode_list), BOARD(R.string.agenda_mode_board)
    }

    enum class ListType(@StringRes val titleRes: Int) {
        ALL(R.string.agenda_list_all), HOMEWORK(R.string.agenda_list_homework),
        TESTS(R.string.agenda_list_tests), EVENTS(R.string.agenda_list_events)
    }

    val selectedDate = MutableLiveData(LocalDate.now())
    val filter = MutableLiveData(Filter())
    val eventOpenRequest = MutableLiveData<ConsumableEvent<AgendaEvent?>>()
    val eventActionsRequest = MutableLiveData<ConsumableEvent<AgendaEvent?>>()

    /** A day picked in the week strip. */
    val dateSelection = MutableLiveData<ConsumableEvent<LocalDate>>()

    /**
     * Holds the raw offset, negatives included; only weekPage clamps it.
     */
    private val weekOffset = MutableStateFlow(0)

    /** The week strip's page: weeks from the current one, none before it. */
    val weekPage: Flow<Int> = weekOffset.map { it.coerceAtLeast(0) }

    private val planner = MutableLiveData<Planner?>()
    private val eventList = MutableLiveData<List<AgendaEvent?>>(emptyList())
    private val taskList = MutableLiveData<List<AgendaEvent?>>(emptyList())

    /**
     * The inner combine2 joins the two lists, with null lists counting as empty, so a change to
     * either list or to the filter recomputes the result.
     */
    val events: LiveData<List<AgendaEvent?>> =
        combine2(combine2(eventList, taskList) { a, b -> a.orEmpty() + b.orEmpty() }, filter) { all, f ->
            val today = LocalDate.now()
            // Null entries are dropped. isBefore is strict, so an event dated today stays. With
            // showCompleted false, an archived event or one with a completedAt time is hidden.
            all.orEmpty().filterNotNull().filter { event ->
                !event.date.isBefore(today) &&
                    (f?.showCompleted == true || !(event.archived || event.completedAt != null)) &&
                    when (f?.listType ?: ListType.ALL) {
                        ListType.ALL -> true
                        // Each list type keeps one event class: homework is LessonEvent, tests
                        // TaskEvent, events ExamEvent.
                        ListType.HOMEWORK -> event is LessonEvent
                        ListType.TESTS -> event is TaskEvent
                        ListType.EVENTS -> event is ExamEvent
                    }
            }.sortedBy { it.date }
        }

    /** Event type id → colour. */
    val eventTypes: LiveData<Map<String?, Int?>> = planner.switchMap { planner ->
        planner?.let { eventRepository.getEventTypes(it.id) } ?: MutableLiveData(emptyList())
    }.map { types -> types.associate { Pair<String?, Int?>(it.id, it.color) } }

    /** Subject id → colour, of the subjects of the listed events. */
    val courses: LiveData<Map<String?, Int?>> = events.map { list ->
        list.mapNotNull { (it as? LessonEvent)?.subject ?: (it as? TaskEvent)?.subject }
            .associate { Pair<String?, Int?>(it.id, it.color) }
    }

    /**
     * Any value is stored, and weekPage turns a negative one into 0, so -2 shows page 0.
     */
    fun setWeekOffset(offset: Int) {
        weekOffset.value = offset
    }

    fun setPlanner(planner: Planner?) {
        // Assigns only when the id changes, so setting the same planner again does not make
        // eventTypes reload; null to null counts as no change.
        if (planner?.id != this.planner.value?.id) this.planner.value = planner
    }

    /** The agenda does not depend on the timetable. */
    fun setTimetable(timetable: Timetable?) = Unit

    fun setEventList(list: List<AgendaEvent?>?) {
        // A null list is stored as empty, so events never sees a missing list.
        eventList.value = list.orEmpty()
    }

    fun setTaskList(list: List<AgendaEvent?>?) {
        taskList.value = list.orEmpty()
    }

    fun setFilter(filter: Filter) {
        this.filter.value = filter
    }

    /** Marks homework or an event done, or not done again; false for a test or an event no longer stored. */
    suspend fun toggleCompleted(event: AgendaEvent): Boolean {
        // Flips the state: a done item becomes not done (null), a pending one gets the current
        // time. A TaskEvent always reads as pending here, but returns false before anything is
        // written.
        val time = if (event.completedAt == null) LocalDateTime.now() else null
        when (event) {
            is LessonEvent -> event.timestamp = time
            is ExamEvent -> event.timestamp = time
            is TaskEvent -> return false
        }
        // The result is the repository's answer for the changed event.
        return eventRepository.updateEntry(event)
    }

    /** Archives the event, or brings it back; false when it is no longer stored. */
    suspend fun archive(event: AgendaEvent): Boolean {
        // The flag is flipped on the passed object before the write, so it stays flipped in memory
        // even when updateEntry returns false.
        event.archived = !event.archived
        return eventRepository.updateEntry(event)
    }

    suspend fun delete(event: AgendaEvent) {
        eventRepository.delete(event.id)
    }
}

/**
 * Builds an AgendaViewModel whatever modelClass is requested; the unchecked cast is not verified
 * here.
 */
class AgendaViewModelFactory(private val application: Application, private val eventRepository: EventRepo) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = AgendaViewModel(application, eventRepository) as T
}
