/*
 * Holds the editor state of one attendance entry as LiveData and passes saves to AttendanceRepo.
 * loadEntry fills the fields from a stored entry, and the setters change category, date and time.
 * insertEntry and updateEntry return the repository's result. updateEntry needs an earlier
 * loadEntry for its id. The factory builds this view model from the given application and
 * repository for any class it is asked for.
 */
package app.quarotro

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import entity.CourseEntry
import ik.AttendanceRepo
import java.time.LocalDate
import java.time.LocalTime

/** State of the attendance-record editor: a new record, or the one of [loadEntry]. */
class CommitViewModel(app: Application, private val attendanceRepo: AttendanceRepo) : AndroidViewModel(app) {
    /**
     * Set before the lookup in loadEntry, so it is kept even when no entry is found.
     */
    private var entityId: String? = null
    private val _category = MutableLiveData<CourseEntry.EntryCategory>()
    private val _date = MutableLiveData<LocalDate>()
    private val _time = MutableLiveData<LocalTime>()
    private val _checked = MutableLiveData<Boolean>()
    private val _note = MutableLiveData<String?>()

    val category: LiveData<CourseEntry.EntryCategory> = _category
    val date: LiveData<LocalDate> = _date
    val time: LiveData<LocalTime> = _time
    val checked: LiveData<Boolean> = _checked
    val note: LiveData<String?> = _note
    val categories = CourseEntry.EntryCategory.entries

    fun loadEntry(id: String) {
        entityId = id
        // An id with no stored entry leaves every field as it was, yet updateEntry still targets
        // that id.
        val e = attendanceRepo.getEntry(id) ?: return
        _category.value = e.category
        _date.value = e.dateTime.toLocalDate()
        // An absence has no time of its own (it is stored at midnight).
        if (e.category != CourseEntry.EntryCategory.ABSENT) _time.value = e.dateTime.toLocalTime()
        // checked and note have no setters here, so only loadEntry writes them.
        _checked.value = e.checked
        _note.value = e.note
    }

    fun setCategory(category: CourseEntry.EntryCategory) = _category.setValue(category)

    fun setDate(date: LocalDate) = _date.setValue(date)

    fun setTime(time: LocalTime) = _time.setValue(time)

    /** Stores [entry] in the selected planner. */
    fun insertEntry(entry: CourseEntry): Boolean = attendanceRepo.insertEntry(entry)

    /** Writes [entry] over the loaded record, which keeps its id. */
    fun updateEntry(entry: CourseEntry): Boolean = entityId?.let { attendanceRepo.updateEntry(it, entry) } ?: false
}

class CommitViewModelFactory(private val app: Application, private val attendanceRepo: AttendanceRepo) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = CommitViewModel(app, attendanceRepo) as T
}
