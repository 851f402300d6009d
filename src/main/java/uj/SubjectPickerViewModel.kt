package uj

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import ik.SubjectRepo
import util.combine2
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication

/** State of the subject sheet: the subject chosen so far and the subjects to pick from. */
class SubjectPickerViewModel(application: Application, private val subjectRepository: SubjectRepo) : AndroidViewModel(application) {
    /** The subject the opener has chosen; null hides the "selected" card. */
    val selectedSubjectState = MutableLiveData<Subject?>()

    val initialSubjects = emptyList<Subject>()

    private val submitted = MutableLiveData<List<Subject>?>(null)

    private val plannerSubjects = (application as MyApplication).plannerRepository.getSelectedPlannerIdLiveData()
        .switchMap { subjectRepository.getSubjects(it) }

    /** The submitted subjects, else the selected planner's, archived ones left out. */
    val nonArchivedSubjectsState: LiveData<List<Subject>> =
        combine2(submitted, plannerSubjects) { list, stored -> (list ?: stored).orEmpty().filterNot { it.archived } }

    fun deleteSubject(subject: Subject) {
        subjectRepository.delete(subject.id)
        if (selectedSubjectState.value?.id == subject.id) selectedSubjectState.value = null
    }

    fun submitSubjects(state: List<Subject>) {
        submitted.value = state
    }
}

class SubjectPickerViewModelFactory(private val application: Application, private val subjectRepository: SubjectRepo) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = SubjectPickerViewModel(application, subjectRepository) as T
}
