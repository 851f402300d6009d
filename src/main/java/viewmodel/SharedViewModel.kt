/*
 * setPlanner chooses the planner whose events the repository supplies. eventList and taskList
 * split those events by whether each one is a TaskEvent. Both lists change whenever the planner
 * changes or its stored events change.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import ik.EventRepo
import ik.LessonRepo
import ik.SubjectRepo
import ik.TeacherRepo
import ik.TermRepo
import ik.TimetableRepo
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.realm.Timetable

/** The stored events of the selected planner: homework and events apart from tests. */
class SharedViewModel(
    application: Application,
    termRepository: TermRepo,
    timetableRepository: TimetableRepo,
    subjectRepository: SubjectRepo,
    lessonRepository: LessonRepo,
    private val eventRepository: EventRepo,
    teacherRepository: TeacherRepo
) : AndroidViewModel(application) {

    /**
     * Null means no planner, which gives empty lists.
     */
    private val planner = MutableLiveData<Planner?>()

    /**
     * switchMap moves to the repository LiveData of the new planner's id and leaves the old one; a
     * null planner gets a fixed empty list.
     */
    private val events: LiveData<List<AgendaEvent>> = planner.switchMap { planner ->
        planner?.let { eventRepository.getEvents(it.id) } ?: MutableLiveData(emptyList())
    }

    /**
     * Each event lands in exactly one of the two lists: three lessons and two tasks give three
     * here and two in taskList.
     */
    val eventList: LiveData<List<AgendaEvent?>> = events.map { list -> list.filter { it !is TaskEvent } }

    val taskList: LiveData<List<AgendaEvent?>> = events.map { it.filterIsInstance<TaskEvent>() }

    fun setPlanner(planner: Planner?) {
        // Only a different id replaces the planner, so setting the same one again does not reload
        // the events.
        if (planner?.id != this.planner.value?.id) this.planner.value = planner
    }

    /** The events do not depend on the timetable. */
    fun setTimetable(timetable: Timetable?) = Unit
}

/**
 * Builds a SharedViewModel whatever modelClass is requested; the unchecked cast is not verified
 * here.
 */
class SharedViewModelFactory(
    private val application: Application,
    private val termRepository: TermRepo,
    private val timetableRepository: TimetableRepo,
    private val subjectRepository: SubjectRepo,
    private val lessonRepository: LessonRepo,
    private val eventRepository: EventRepo,
    private val teacherRepository: TeacherRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SharedViewModel(
        application, termRepository, timetableRepository, subjectRepository, lessonRepository,
        eventRepository, teacherRepository
    ) as T
}
