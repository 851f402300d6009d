/*
 * Chains LiveData from the selected planner id to the planner, then to the selected timetable
 * within that planner. Each planner change restarts the watch on the selected timetable id, and
 * each id change runs one suspending lookup keyed by the current planner's id. The factory passes
 * its repositories through and ignores the requested class.
 */
package app.quarotro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import ik.EventRepo
import ik.LessonRepo
import ik.PlannerRepo
import ik.SubjectRepo
import ik.TeacherRepo
import ik.TimetableRepo
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Timetable

/** The selected planner and its selected timetable, shared by MainActivity's sections. */
class PlannerViewModel(
    application: Application,
    private val plannerRepository: PlannerRepo,
    eventRepository: EventRepo,
    timetableRepository: TimetableRepo,
    subjectRepository: SubjectRepo,
    lessonRepository: LessonRepo,
    teacherRepository: TeacherRepo
) : AndroidViewModel(application) {

    /**
     * switchMap drops the old planner's LiveData whenever the selected id changes, so only the
     * current planner reaches observers.
     */
    val planner: LiveData<Planner?> = plannerRepository.getSelectedPlannerIdLiveData()
        .switchMap { plannerRepository.getPlannerLiveData(it) }

    /**
     * The lookup emits once per id, so changes to the stored timetable show only after the planner
     * or selected id changes; with no planner, planner?.id is null.
     */
    val timetable: LiveData<Timetable?> = planner.switchMap { planner ->
        timetableRepository.getSelectedTimetableIdLiveData()
            .switchMap { id -> liveData { emit(timetableRepository.getTimetable(planner?.id, id)) } }
    }

    /** The selected planner, or null when there is none. */
    suspend fun loadPlanner(): Planner? = plannerRepository.getPlanner(plannerRepository.key)
}

class PlannerViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepo,
    private val eventRepository: EventRepo,
    private val timetableRepository: TimetableRepo,
    private val subjectRepository: SubjectRepo,
    private val lessonRepository: LessonRepo,
    private val teacherRepository: TeacherRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = PlannerViewModel(
        application, plannerRepository, eventRepository, timetableRepository,
        subjectRepository, lessonRepository, teacherRepository
    ) as T
}
