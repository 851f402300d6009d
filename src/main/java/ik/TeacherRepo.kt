/*
 * Teachers per planner: reads filter the whole table by plannerId and run again after each write,
 * and inserts fall back to the selected planner.
 */
package ik

import android.content.Context
import androidx.lifecycle.LiveData
import ek.EntityDao
import zalbevik.android.gradehelper.realm.Teacher

class TeacherRepo(context: Context, private val plannerRepo: PlannerRepo, dao: EntityDao<Teacher>) :
    BaseRepository<Teacher>(context, dao) {

    fun getTeachers(plannerId: String): LiveData<List<Teacher>> = live { dao.all().filter { it.plannerId == plannerId } }

    /** Stores [teacher] in the selected planner unless it names one. */
    fun insert(teacher: Teacher) = dao.upsert(teacher.copy(plannerId = teacher.plannerId ?: plannerRepo.key))
}
