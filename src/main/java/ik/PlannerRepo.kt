/*
 * Planners and which one is selected: the choice is kept in shared preferences, and key checks it
 * against the stored rows, so a removed planner falls back to the first one.
 */
package ik

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import ek.EntityDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.realm.Planner

class PlannerRepo(context: Context, dao: EntityDao<Planner>) : BaseRepository<Planner>(context, dao) {
    /**
     * Bumped by select, so the selected-id LiveData emits even when the planner table itself is
     * unchanged.
     */
    private val selections = MutableStateFlow(0)

    /** The selected planner's id (pref `selected_planner_id`), else the first planner's. */
    val key: String?
        get() = PreferencesHelper.getPreferences(context).getString(KEY, null)?.takeIf { dao.get(it) != null }
            ?: dao.all().firstOrNull()?.id

    suspend fun getPlanner(key: String?, source: DataSource = DataSource.LOCAL): Planner? = key?.let { dao.get(it) }

    /**
     * Re-reads key on every table write or selection; nulls, as with no planners, are dropped, so
     * observers keep the last id.
     */
    fun getSelectedPlannerIdLiveData(): LiveData<String> =
        dao.changes.combine(selections) { _, _ -> key }.filterNotNull().asLiveData()

    fun getPlannerLiveData(id: String): LiveData<Planner?> = live { dao.get(id) }

    fun select(id: String) {
        PreferencesHelper.getPreferences(context).edit().putString(KEY, id).apply()
        selections.value++
    }

    fun clear() = dao.clear()

    fun insert(planner: Planner) = dao.upsert(planner)

    private companion object {
        const val KEY = "selected_planner_id"
    }
}
