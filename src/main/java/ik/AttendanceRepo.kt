package ik

import android.content.Context
import ek.EntityDao
import entity.CourseEntry

class AttendanceRepo(context: Context, private val plannerRepo: PlannerRepo, dao: EntityDao<CourseEntry>) :
    BaseRepository<CourseEntry>(context, dao) {

    fun getEntry(id: String): CourseEntry? = dao.get(id)

    /** Stores [entry] in the selected planner; false without one. */
    fun insertEntry(entry: CourseEntry): Boolean {
        entry.plannerId = plannerRepo.key ?: return false
        dao.upsert(entry)
        return true
    }

    /** Writes [entry] over the stored record [id], keeping that id, its remote id and planner. */
    fun updateEntry(id: String, entry: CourseEntry): Boolean {
        val old = dao.get(id) ?: return false
        dao.upsert(CourseEntry(id, old.remoteId, entry.category, entry.dateTime, entry.checked, entry.note).also { it.plannerId = old.plannerId })
        return true
    }
}
