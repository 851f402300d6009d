/*
 * Derives the Grades state from three inputs the screen pushes through its setters: planner, term
 * id and sort option. The planner feeds two switchMaps, one for the planner's terms and one for
 * its marks; combine3 joins the marks with term id and sort option, and the lambda filters by
 * term, sorts, then keeps one mark per subject. An unset sort option falls back to SUBJECT
 * ordering.
 */
package app.quarotro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import ik.GradeRepo
import ik.TermRepo
import model.Mark
import util.combine3
import zalbevik.android.gradehelper.GradesFragment.SortOption
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Term

/**
 * The Grades section: a planner's terms, and one mark per subject of the selected term (all for none or
 * a negative id): the subject's first mark in the chosen sort order, the subjects in that order.
 */
class SubjectListViewModel(
    application: Application,
    private val termRepository: TermRepo,
    private val gradeRepository: GradeRepo
) : AndroidViewModel(application) {

    /**
     * sortOption is the raw input, so it stays null before setSortOption even though SUBJECT
     * ordering was applied.
     */
    data class SubjectListUiState(val subjects: List<Mark>?, val sortOption: SortOption?)

    private val planner = MutableLiveData<Planner?>()
    private val sortOption = MutableLiveData<SortOption>()

    /**
     * Public and mutable, so it can be written directly as well as through selectTerm.
     */
    val termId = MutableLiveData<Long?>()

    val terms: LiveData<List<Term>> = planner.switchMap { termRepository.getTerms(it?.id.orEmpty()) }

    /** Null until the planner's marks are read. */
    val uiState: LiveData<SubjectListUiState?> =
        combine3(planner.switchMap { gradeRepository.getMarks(it?.id.orEmpty()) }, termId, sortOption) { marks, term, sort ->
            marks?.let {
                val shown = it.filter { m -> term == null || term < 0 || m.term.id == term }
                // Sorting must precede distinctBy, which keeps each subject's first mark: under
                // HIGHER that is its highest mark, and subjects follow those marks' order.
                SubjectListUiState(shown.sortedWith(markOrder(sort ?: SortOption.SUBJECT)).distinctBy { m -> m.subject.id }, sort)
            }
        }

    private fun markOrder(sortOption: SortOption): Comparator<Mark> = when (sortOption) {
        // Ties on name go newest first.
        SortOption.SUBJECT -> compareBy<Mark> { it.name.lowercase() }.thenByDescending { it.date }
        SortOption.RECENT -> compareByDescending { it.date }
        SortOption.OLDER -> compareBy { it.date }
        SortOption.HIGHER -> compareByDescending { it.value }
        SortOption.LOWER -> compareBy { it.value }
    }

    fun selectTerm(id: Long?) { termId.value = id }

    fun setSortOption(option: SortOption) { sortOption.value = option }

    fun setPlanner(planner: Planner?) { this.planner.value = planner }
}

class SubjectListViewModelFactory(
    private val application: Application,
    private val termRepository: TermRepo,
    private val gradeRepository: GradeRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SubjectListViewModel(application, termRepository, gradeRepository) as T
}
