/*
 * Loads the selected timetable once, when the view model is created, and copies its settings into
 * separate LiveData fields. The screen edits those fields through the setters, and save writes
 * them back into the same timetable object before storing it. currentWeek and summary are derived
 * from the edited fields, and members joins a shared timetable's member uids with the users known
 * on this device. A shared timetable is stored, deleted and quit through the collaborative
 * repository. An own timetable goes through timetableRepo, and deleting it also removes its
 * lessons.
 */
package viewmodel

import android.app.Application
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asFlow
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import ik.LessonRepo
import ik.SubjectRepo
import ik.TimetableRepo
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import model.FirebaseUser
import preferences.PreferencesHelper
import repository.UserRepository
import util.combine2
import util.combine4
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

/** What the summary line is worked out from; [numberOfPeriods] is the number of weeks the timetable repeats after. */
data class TimetableSummary(
    val numberOfPeriods: Int?,
    val startDate: LocalDate?,
    val numberOfDays: Int?,
    val daysOfWeek: List<DayOfWeek>?
)

/** Settings of the selected timetable (a planner's own or a shared one), edited until [save]. */
class TimetableCommitViewModel(
    app: Application,
    private val timetableRepo: TimetableRepo,
    userRepo: UserRepository,
    private val lessonRepo: LessonRepo,
    subjectRepo: SubjectRepo
) : AndroidViewModel(app) {
    /**
     * The application must be a MyApplication, or this cast throws while the view model is built.
     */
    private val collaborative = (app as MyApplication).collaborativeTimetableRepository
    /**
     * Set last in init, so observers of timetable and its mapped fields see the edit fields
     * already filled.
     */
    private val _timetable = MutableLiveData<Timetable?>()
    private val _color = MutableLiveData<Int?>()
    private val _startDate = MutableLiveData<LocalDate?>()
    private val _endDate = MutableLiveData<LocalDate?>()
    /**
     * Declared non-null but empty until init runs; currentWeek then counts with a rotation of 1
     * week.
     */
    private val _numberOfWeeks = MutableLiveData<Int>()
    private val _currentWeekDate = MutableLiveData<LocalDate?>()
    private val _numberOfDays = MutableLiveData<Int?>()
    private val _daysOfWeek = MutableLiveData<List<DayOfWeek>>()
    private val _numberOfPeriods = MutableLiveData<Int?>()

    val timetable: LiveData<Timetable?> = _timetable
    /**
     * True only for a shared timetable.
     */
    val isEnabled: LiveData<Boolean> = timetable.map { it is CollaborativeTimetable }
    val timetableType = timetable.map { it?.type }
    val occurrenceMode = timetable.map { it?.mode }
    val name = timetable.map { it?.name }
    val color: LiveData<Int?> = _color
    val startDate: LiveData<LocalDate?> = _startDate
    val endDate: LiveData<LocalDate?> = _endDate
    val numberOfWeeks: LiveData<Int> = _numberOfWeeks
    val currentWeekDate: LiveData<LocalDate?> = _currentWeekDate
    val numberOfDays: LiveData<Int?> = _numberOfDays
    val daysOfWeek: LiveData<List<DayOfWeek>> = _daysOfWeek
    val numberOfPeriods: LiveData<Int?> = _numberOfPeriods

    /** Today's week of the rotation, counted from 1. */
    val currentWeek: LiveData<Int?> = combine2(_currentWeekDate, _numberOfWeeks) { date, weeks ->
        date?.let { Math.floorMod(ChronoUnit.WEEKS.between(monday(it), monday(LocalDate.now())), weeks ?: 1) + 1 }
    }
    /**
     * The constructor reference is positional: _numberOfWeeks fills numberOfPeriods and
     * _currentWeekDate fills startDate, not _numberOfPeriods or _startDate.
     */
    val summary: LiveData<TimetableSummary> =
        combine4(_numberOfWeeks, _currentWeekDate, _numberOfDays, _daysOfWeek, ::TimetableSummary)

    /** The members of a shared timetable, with the names known on this device. */
    val members: Flow<List<FirebaseUser>> =
        combine(timetable.asFlow(), userRepo.users.onStart { emit(emptyList()) }) { t, users ->
            (t as? CollaborativeTimetable)?.memberUids.orEmpty()
                .map { uid -> users.firstOrNull { it.uid == uid } ?: FirebaseUser(uid, null, null) }
        }

    init {
        viewModelScope.launch {
            // With no selected id nothing loads, and every field stays empty.
            val id = timetableRepo.getSelectedTimetableId()
            // The local store is asked first and the shared one second; if neither has the id,
            // nothing is set.
            val t = id?.let { timetableRepo.dao.get(it) ?: collaborative.getCollaborativeTimetable(it) } ?: return@launch
            // A timetable without a colour starts as amber.
            _color.value = t.color ?: ContextCompat.getColor(getApplication(), R.color.amber)
            _startDate.value = t.startDate
            _endDate.value = t.endDate
            _numberOfWeeks.value = t.numberOfWeeks
            // Falls back to the start date, then to today, so currentWeek has a date once loading
            // finishes.
            _currentWeekDate.value = t.currentWeekDate ?: t.startDate ?: LocalDate.now()
            _numberOfDays.value = t.dayCount
            _daysOfWeek.value = t.daysOfWeek
            _numberOfPeriods.value = t.numberOfPeriods
            _timetable.value = t
        }
    }

    /**
     * These setters use setValue, so they must be called on the main thread.
     */
    fun updateColor(color: Int) = _color.setValue(color)
    fun setStartDate(date: LocalDate?) = _startDate.setValue(date)
    fun setEndDate(date: LocalDate?) = _endDate.setValue(date)
    fun setNumberOfWeeks(weeks: Int) = _numberOfWeeks.setValue(weeks)
    fun setCurrentWeekDate(date: LocalDate) = _currentWeekDate.setValue(date)
    fun setNumberOfDays(days: Int) = _numberOfDays.setValue(days)
    fun setDaysOfWeek(days: List<DayOfWeek>) = _daysOfWeek.setValue(days)
    fun setNumberOfPeriods(periods: Int) = _numberOfPeriods.setValue(periods)

    /** Makes this week week [index] (from 0) of the rotation. */
    fun setCurrentWeek(index: Int) = _currentWeekDate.setValue(LocalDate.now().minusWeeks(index.toLong()))

    /** Stores the timetable with [name] and the edited settings. */
    suspend fun save(name: String): Boolean {
        // Returns false when no timetable has loaded.
        val t = _timetable.value ?: return false
        t.name = name
        t.color = _color.value
        t.startDate = _startDate.value
        t.endDate = _endDate.value
        // A missing week or day count keeps the stored value, while colour, dates, reference date
        // and periods are overwritten even with null.
        t.numberOfWeeks = _numberOfWeeks.value ?: t.numberOfWeeks
        t.currentWeekDate = _currentWeekDate.value
        t.dayCount = _numberOfDays.value ?: t.dayCount
        t.daysOfWeek = _daysOfWeek.value.orEmpty()
        t.numberOfPeriods = _numberOfPeriods.value
        // The object was changed in place above, so it keeps the edits even if storing fails; a
        // null result from the shared update counts as success.
        return if (t is CollaborativeTimetable) collaborative.update(t) == null else timetableRepo.update(t)
    }

    /**
     * With no timetable loaded, an empty id is passed.
     */
    suspend fun removeMember(uid: String): Exception? = collaborative.removeMember(_timetable.value?.id.orEmpty(), uid)

    /** Reads the shared timetable again, for its members. */
    fun onMemberRemoved() {
        // If the read returns null, timetable becomes null and isEnabled turns false.
        viewModelScope.launch { _timetable.value = collaborative.getCollaborativeTimetable(_timetable.value?.id) }
    }

    suspend fun quitTimetable(): Exception? = collaborative.quit(_timetable.value?.id.orEmpty())

    /** Deletes a shared timetable for everyone, or an own one with its lessons. */
    suspend fun deleteTimetable(): Exception? {
        // Errors are returned, not thrown.
        val t = _timetable.value ?: return IllegalStateException("No timetable")
        if (t is CollaborativeTimetable) return collaborative.delete(t.id)
        // Lessons go first and stay deleted even if the timetable delete below fails.
        lessonRepo.readAll().filter { it.timetableId == t.id }.forEach { lessonRepo.delete(it.id) }
        if (!timetableRepo.delete(t.id)) return NoSuchElementException(t.id)
        // Only an own timetable's successful delete clears this preference; the shared path
        // returns earlier.
        PreferencesHelper.getPreferences(getApplication()).edit().remove("selected_timetable_id").apply()
        return null
    }

    /**
     * currentWeek moves both dates to the Monday of their ISO week, so part weeks count as whole
     * ones: a Wednesday three weeks back with 2 weeks in the rotation gives floorMod(3, 2) + 1 =
     * week 2, and setCurrentWeek(1) gives week 2.
     */
    private fun monday(date: LocalDate) = date.with(DayOfWeek.MONDAY)
}

class TimetableCommitViewModelFactory(
    private val app: Application,
    private val timetableRepo: TimetableRepo,
    private val userRepo: UserRepository,
    private val lessonRepo: LessonRepo,
    private val subjectRepo: SubjectRepo
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        TimetableCommitViewModel(app, timetableRepo, userRepo, lessonRepo, subjectRepo) as T
}
