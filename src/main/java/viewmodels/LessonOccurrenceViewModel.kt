package viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ik.GradeRepo
import ik.LessonOccurrenceRepo
import ik.LessonRepo
import zalbevik.android.gradehelper.realm.LessonOccurrence

/** The occurrence the occurrence sheet shows, edits in place and hands back to the lesson editor. */
class LessonOccurrenceViewModel(
    application: Application,
    lessonRepository: LessonRepo,
    private val occurrenceRepository: LessonOccurrenceRepo,
    gradeRepository: GradeRepo
) : AndroidViewModel(application) {
    val occurrence = MutableLiveData<LessonOccurrence?>()

    fun setOccurrence(occurrence: LessonOccurrence) {
        this.occurrence.value = occurrence
    }

    /** Reads the shown occurrence again from the store, dropping its edits; an unsaved one stays. */
    suspend fun refresh() {
        val current = occurrence.value ?: return
        occurrence.value = current.lessonId?.let { occurrenceRepository.getOccurrences(it) }?.find { it.id == current.id } ?: current
    }

    fun getOccurrence() = occurrence.value
}

class LessonOccurrenceViewModelFactory(
    private val application: Application,
    private val lessonRepository: LessonRepo,
    private val occurrenceRepository: LessonOccurrenceRepo,
    private val gradeRepository: GradeRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        LessonOccurrenceViewModel(application, lessonRepository, occurrenceRepository, gradeRepository) as T
}
