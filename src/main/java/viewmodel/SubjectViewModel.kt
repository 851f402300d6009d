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
import ik.GradeRepo
import ik.LessonRepo
import ik.PlannerRepo
import ik.SubjectRepo
import ik.TeacherRepo
import ik.TermRepo
import model.Mark
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication

/** The subject opened in SubjectActivity or in the Subjects section's detail pane, with its marks. */
class SubjectViewModel(
    application: Application,
    private val plannerRepository: PlannerRepo,
    private val gradeRepository: GradeRepo,
    private val subjectRepository: SubjectRepo,
    termRepository: TermRepo,
    eventRepository: EventRepo,
    teacherRepository: TeacherRepo,
    lessonRepository: LessonRepo
) : AndroidViewModel(application) {
    private var termId: Long? = null

    /** The opened subject's id, or its name (the Grades section opens subjects by name). */
    val selectedSubjectId = MutableLiveData<String?>(null)

    /** The selected planner's subject with that id, else the first with that name. */
    val subject: LiveData<Subject?> = selectedSubjectId.switchMap { key ->
        subjectRepository.getSubjects(plannerRepository.key.orEmpty())
            .map { list -> list?.firstOrNull { it.id == key } ?: list?.firstOrNull { it.name == key } }
    }

    /** The subject's marks of the term given to [open] (all for none or a negative id), newest first. */
    val marks: LiveData<List<Mark>> = subject.switchMap { subject ->
        gradeRepository.getMarks(plannerRepository.key.orEmpty()).map { marks ->
            marks.filter { it.subject.id == subject?.id && termId.let { t -> t == null || t < 0 || it.term.id == t } }
                .sortedByDescending { it.date }
        }
    }

    fun open(subjectId: String, termId: Long? = null) {
        this.termId = termId
        selectedSubjectId.value = subjectId
    }
}

class SubjectViewModelFactory(
    private val application: Application,
    private val plannerRepository: PlannerRepo,
    private val gradeRepository: GradeRepo,
    private val subjectRepository: SubjectRepo,
    private val termRepository: TermRepo,
    private val eventRepository: EventRepo,
    private val teacherRepository: TeacherRepo,
    private val lessonRepository: LessonRepo
) : ViewModelProvider.Factory {
    constructor(app: MyApplication) : this(
        app, app.plannerRepository, app.gradeRepository, app.subjectRepository, app.termRepository,
        app.eventRepository, app.teacherRepository, app.lessonRepository
    )

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SubjectViewModel(
        application, plannerRepository, gradeRepository, subjectRepository, termRepository,
        eventRepository, teacherRepository, lessonRepository
    ) as T
}
