/*
 * Holidays of one planner, found by filtering the whole table on plannerId; the LiveData form
 * filters again after every write to the table.
 */
package ik

import android.content.Context
import androidx.lifecycle.LiveData
import ek.EntityDao
import zalbevik.android.gradehelper.realm.Holiday

class HolidayRepo(context: Context, plannerRepo: PlannerRepo, dao: EntityDao<Holiday>) :
    BaseRepository<Holiday>(context, dao) {

    fun getHolidaysLiveData(plannerId: String): LiveData<List<Holiday>> = live { ofPlanner(plannerId) }

    suspend fun getHolidays(plannerId: String): List<Holiday> = ofPlanner(plannerId)

    private fun ofPlanner(plannerId: String) = dao.all().filter { it.plannerId == plannerId }
}
