/*
 * Keeps a planner's terms and subjects as LiveData that follow the planner given to setPlanner,
 * and deletes subjects together with what refers to them. Each planner change re-reads terms and
 * subjects through switchMap. subjectsState pairs the subject list with the planner it was read
 * for and joins it with termId through combine2. Removing a subject takes its marks and lessons
 * first, then the subject itself.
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
import ik.GradeRepo
import ik.LessonRepo
import ik.SubjectRepo
import ik.TeacherRepo
import ik.TermRepo
import util.combine2
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term

/** A planner's subjects and the term they are listed for. */
data class SubjectsData(val planner: Planner?, val subjects: List<Subject>?, val termId: Long?)

/** The Subjects section: a planner's terms and subjects, the selected term, and deleting subjects. */
class SubjectsViewModel(
    application: Application,
    private val subjectRepository: SubjectRepo,
    private val termRepository: TermRepo,
    private val gradeRepository: GradeRepo,
    teacherRepository: TeacherRepo,
    private val lessonRepository: LessonRepo
) : AndroidViewModel(application) {

    /**
     * Changed only through setPlanner; a null planner makes both queries run with an empty id
     * through orEmpty.
     */
    private val planner = MutableLiveData<Planner?>()

    /**
     * Passed into SubjectsData unchanged; this class never filters subjects by it.
     */
    val termId = MutableLiveData<Long?>()

    /**
     * switchMap drops the previous planner's term source on each planner change.
     */
    val terms: LiveData<List<Term>> = planner.switchMap { termRepository.getTerms(it?.id.orEmpty()) }

    /** Null until the planner's subjects are read. */
    val subjectsState: LiveData<SubjectsData?> = combine2(
        planner.switchMap { p -> subjectRepository.getSubjects(p?.id.orEmpty()).map { p to it } }, termId
    ) { subjects, term -> subjects?.let { SubjectsData(it.first, it.second, term) } }

    fun selectTerm(id: Long?) { termId.value = id }

    fun setPlanner(planner: Planner?) { this.planner.value = planner }

    /** Deletes the subject, its marks and its lessons with their occurrences; false when the subject is not stored. */
    suspend fun delete(subjectId: String): Boolean {
        // All stored marks are read and matched by subject id, not only the current planner's.
        gradeRepository.readAll().filter { it.subject.id == subjectId }.forEach { gradeRepository.delete(it.id) }
        // Lessons with no subject never match and are kept.
        lessonRepository.readAll().filter { it.subject?.id == subjectId }.forEach { lessonRepository.deleteLesson(it.id) }
        // The result covers only this step; the marks and lessons above are already gone even when
        // it is false.
        return subjectRepository.delete(subjectId)
    }
}

class SubjectsViewModelFactory(
    private val application: Application,
    private val subjectRepository: SubjectRepo,
    private val termRepository: TermRepo,
    private val gradeRepository: GradeRepo,
    private val teacherRepository: TeacherRepo,
    private val lessonRepository: LessonRepo
) : ViewModelProvider.Factory {
    /**
     * create ignores modelClass and always builds a SubjectsViewModel, hence the unchecked cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SubjectsViewModel(
        application, subjectRepository, termRepository, gradeRepository, teacherRepository, lessonRepository
    ) as T
}
