package app.quarotro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.map
import ik.GradeRepo
import java.time.LocalDate
import model.Mark
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication

/** The grade a detail sheet shows, and the average of its subject in its term. */
class GradeViewModel(app: Application, private val gradeRepository: GradeRepo) : AndroidViewModel(app) {

    private val mark = MutableLiveData<Mark>()
    private val _average = MutableLiveData<Double>()

    val gradeValue: LiveData<Double> = mark.map { it.value }
    val subject: LiveData<Subject?> = mark.map { it.subject }
    val gradeType: LiveData<Mark.Category?> = mark.map { it.category }
    val date: LiveData<LocalDate> = mark.map { it.date }
    val term: LiveData<Term?> = mark.map { it.term }
    val note: LiveData<String?> = mark.map { it.note }

    /** Weighted mean of the subject's marks in the term, in % of the grading system's top value. */
    val average: LiveData<Double> = _average

    val entityId: String? get() = mark.value?.id

    suspend fun save(grade: Mark) {
        mark.value = grade
        val marks = gradeRepository.readAll()
            .filter { it.subject.id == grade.subject.id && it.term.id == grade.term.id }
            .ifEmpty { listOf(grade) }
        val weights = marks.sumOf { it.weight }
        val mean = if (weights > 0) marks.sumOf { it.value * it.weight } / weights else marks.map { it.value }.average()
        val top = MyApplication.getGradingSystem(getApplication())?.max ?: 10f
        _average.value = 100 * mean / top
    }

    /** Deletes the shown grade; false when none is shown or it is not stored. */
    suspend fun deleteGrade(): Boolean = entityId?.let { gradeRepository.delete(it) } ?: false
}

class GradeViewModelFactory(private val app: Application, private val gradeRepository: GradeRepo) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = GradeViewModel(app, gradeRepository) as T
}
