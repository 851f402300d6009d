/*
 * Timetables of a planner and which one is selected. The selection is a preference id checked
 * against the selected planner's timetables, and lookups by id return null when the stored
 * timetable belongs to another planner.
 */
package ik

import android.content.Context
import androidx.lifecycle.LiveData
import ek.EntityDao
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.realm.Hour
import zalbevik.android.gradehelper.realm.Timetable

class TimetableRepo(context: Context, private val plannerRepo: PlannerRepo, dao: EntityDao<Timetable>) :
    BaseRepository<Timetable>(context, dao) {

    /** Pref `selected_timetable_id`, else the selected planner's first timetable. */
    fun getSelectedTimetableId(): String? {
        // key is read once; when it is null, own holds the timetables stored without a planner.
        val own = plannerRepo.key.let { plannerId -> dao.all().filter { it.plannerId == plannerId } }
        val selected = PreferencesHelper.getPreferences(context).getString("selected_timetable_id", null)
        // A timetable of another planner is passed over; an id not stored here may name a shared one.
        return selected?.takeIf { id -> own.any { it.id == id } || dao.get(id) == null } ?: own.firstOrNull()?.id
    }

    fun getSelectedTimetableIdLiveData(): LiveData<String?> = live { getSelectedTimetableId() }

    fun getTimetableLiveData(plannerId: String, timetableId: String): LiveData<Timetable?> =
        live { find(plannerId, timetableId) }

    suspend fun getTimetable(
        plannerId: String?,
        timetableId: String? = getSelectedTimetableId(),
        source: DataSource = DataSource.LOCAL
    ): Timetable? = find(plannerId, timetableId)

    /**
     * An unknown id gives an empty list rather than null.
     */
    suspend fun getHours(timetableId: String, source: DataSource = DataSource.LOCAL): List<Hour> =
        dao.get(timetableId)?.schedule.orEmpty()

    fun update(timetable: Timetable): Boolean = updateExisting(timetable.id, timetable)

    /**
     * A null id or a planner mismatch gives null; a null plannerId matches only a timetable stored
     * without one.
     */
    private fun find(plannerId: String?, id: String?): Timetable? =
        id?.let { dao.get(it) }?.takeIf { it.plannerId == plannerId }
}
