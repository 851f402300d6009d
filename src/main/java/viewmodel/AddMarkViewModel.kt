/*
 * Holds the mark editor's fields as LiveData for the screen to observe. setEntityId fills every
 * field from a stored mark, and the setters replace one field each, resolving ids through the
 * repositories. addMark and updateMark pass a finished Mark to the grade repository; updateMark
 * needs setEntityId to have run first. The subject and term lists are loaded once, for the planner
 * key read at construction.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import ik.GradeRepo
import ik.SubjectRepo
import ik.TermRepo
import ik.TimetableRepo
import java.time.LocalDate
import model.Mark
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication

/** State of the mark editor: a new mark of the selected planner, or the one of [setEntityId]. */
class AddMarkViewModel(
    app: Application,
    private val gradeRepo: GradeRepo,
    private val subjectRepo: SubjectRepo,
    private val termRepo: TermRepo,
    timetableRepo: TimetableRepo
) : AndroidViewModel(app) {
    /**
     * Read once at construction, so a later change of planner does not reach this editor's lists
     * or term lookups.
     */
    private val plannerId = (app as MyApplication).plannerRepository.key.orEmpty()
    private var entityId: String? = null
    private val _subject = MutableLiveData<Subject?>()
    private val _term = MutableLiveData<Term?>()
    private val _category = MutableLiveData<Mark.Category?>()
    private val _date = MutableLiveData(LocalDate.now())
    /**
     * Has no value until setEntityId loads a mark, while the weight starts at 100.0.
     */
    private val _defaultGrade = MutableLiveData<Double>()
    private val _defaultWeight = MutableLiveData(100.0)
    private val _note = MutableLiveData<String?>()

    val subject: LiveData<Subject?> = _subject
    val term: LiveData<Term?> = _term
    val category: LiveData<Mark.Category?> = _category
    val date: LiveData<LocalDate?> = _date
    val defaultGrade: LiveData<Double> = _defaultGrade
    val defaultWeight: LiveData<Double> = _defaultWeight
    val note: LiveData<String?> = _note
    /**
     * Null from the repository becomes an empty list, and archived subjects are left out.
     */
    val subjects: LiveData<List<Subject>> = subjectRepo.getSubjects(plannerId).map { it.orEmpty().filterNot(Subject::archived) }
    val allTerms: LiveData<List<Term>> = termRepo.getTerms(plannerId)

    fun setEntityId(id: String) {
        entityId = id
        // entityId is kept even when no mark is found, so updateMark still targets that id while
        // the fields keep their defaults.
        val mark = gradeRepo.find(id) ?: return
        _subject.value = mark.subject
        _term.value = mark.term
        _category.value = mark.category
        _date.value = mark.date
        _defaultGrade.value = mark.value
        _defaultWeight.value = mark.weight
        _note.value = mark.note
    }

    /** 0 picks the term that today falls in. */
    fun setTermId(id: Long) {
        val terms = termRepo.dao.all().filter { it.plannerId == plannerId }
        // Only this planner's terms are searched. Id 0 asks Term.findByDate for the term holding
        // today; any other id missing from the list sets the term to null.
        _term.value = if (id == 0L) Term.findByDate(terms, LocalDate.now()) else terms.firstOrNull { it.id == id }
    }

    fun setSubjectId(id: String) = _subject.setValue(subjectRepo.find(id))

    fun setCategory(category: Mark.Category) = _category.setValue(category)

    fun setDate(date: LocalDate) = _date.setValue(date)

    /**
     * The result is true whenever the repository call returns; it does not report whether the mark
     * was stored.
     */
    suspend fun addMark(mark: Mark): Boolean = true.also { gradeRepo.addMark(mark) }

    /** Writes [mark] over the edited one, which keeps its id. */
    suspend fun updateMark(mark: Mark): Boolean = entityId?.let { gradeRepo.updateMark(it, mark) } ?: false
}

/**
 * Builds an AddMarkViewModel whatever modelClass is requested; the unchecked cast is not verified
 * here.
 */
class AddMarkViewModelFactory(
    private val app: Application,
    private val gradeRepo: GradeRepo,
    private val subjectRepo: SubjectRepo,
    private val termRepo: TermRepo,
    private val timetableRepo: TimetableRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        AddMarkViewModel(app, gradeRepo, subjectRepo, termRepo, timetableRepo) as T
}
