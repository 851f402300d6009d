/*
 * Holds the subject editor's fields as LiveData. setEntityId loads them from a stored subject, and
 * setColor, setTeachers and setTerms record the user's picks. save and update copy the picked
 * teachers and terms onto the given subject before writing it, and update needs setEntityId to
 * have run first. The lists to choose from belong to the planner key read at construction.
 */
package viewmodel

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ik.PlannerRepo
import ik.SubjectRepo
import ik.TeacherRepo
import ik.TermRepo
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term

/** State of the subject editor: a new subject, or the one of [setEntityId]. */
class CommitSubjectViewModel(
    app: Application,
    plannerRepo: PlannerRepo,
    private val subjectRepo: SubjectRepo,
    termRepo: TermRepo,
    teacherRepo: TeacherRepo
) : AndroidViewModel(app) {
    private var entityId: String? = null
    private val _subject = MutableLiveData<Subject>()
    /**
     * A new subject starts with the amber colour, resolved from resources once at creation.
     */
    private val _color = MutableLiveData(ContextCompat.getColor(app, R.color.amber))
    private val _subtitle = MutableLiveData<String>()
    private val _description = MutableLiveData<String>()
    private val _teachers = MutableLiveData<List<Teacher>>()
    private val _terms = MutableLiveData<List<Term>>()

    val subject: LiveData<Subject> = _subject
    val color: LiveData<Int> = _color
    val subtitle: LiveData<String> = _subtitle
    val description: LiveData<String> = _description
    val teachers: LiveData<List<Teacher>> = _teachers
    val terms: LiveData<List<Term>> = _terms

    // The selected planner's teachers and terms (none without a planner).
    val allTeachers = teacherRepo.getTeachers(plannerRepo.key ?: "")
    /**
     * The key is read once, so the choices do not follow a later change of planner.
     */
    val allTerms = termRepo.getTerms(plannerRepo.key ?: "")

    fun setEntityId(id: String) {
        entityId = id
        // entityId is kept even when no subject is found, so update still targets that id while
        // the fields keep their defaults.
        val s = subjectRepo.find(id) ?: return
        _subject.value = s
        _color.value = s.color
        // Null texts and lists become empty ones, so observers get a value for every field of a
        // loaded subject.
        _subtitle.value = s.subtitle.orEmpty()
        _description.value = s.description.orEmpty()
        _teachers.value = s.teachers.orEmpty()
        _terms.value = s.terms.orEmpty()
    }

    fun setColor(color: Int) = _color.setValue(color)

    /**
     * toList gives the view model its own list, apart from the caller's collection.
     */
    fun setTeachers(teachers: Collection<Teacher>) = _teachers.setValue(teachers.toList())

    fun setTerms(terms: Collection<Term>) = _terms.setValue(terms.toList())

    /** Stores [subject] with the chosen teachers and terms in the selected planner. */
    fun save(subject: Subject): Boolean = subjectRepo.save(withPicks(subject))

    /** Writes [subject] over the edited one, which keeps its id. */
    fun update(subject: Subject): Boolean = entityId?.let { subjectRepo.update(it, withPicks(subject)) } ?: false

    /**
     * Replaces the subject's own teachers and terms with the picks. With nothing loaded and
     * nothing picked, both become empty lists; after loading a subject with two teachers and no
     * setTeachers call, those two are kept.
     */
    private fun withPicks(s: Subject) = s.copy(teachers = _teachers.value.orEmpty(), terms = _terms.value.orEmpty())
}

/**
 * Builds a CommitSubjectViewModel whatever modelClass is requested; the unchecked cast is not
 * verified here.
 */
class CommitSubjectViewModelFactory(
    private val app: Application,
    private val plannerRepo: PlannerRepo,
    private val subjectRepo: SubjectRepo,
    private val termRepo: TermRepo,
    private val teacherRepo: TeacherRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CommitSubjectViewModel(app, plannerRepo, subjectRepo, termRepo, teacherRepo) as T
}
