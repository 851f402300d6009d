package ik

import android.content.Context
import androidx.lifecycle.LiveData
import ek.EntityDao
import zalbevik.android.gradehelper.realm.Term

class TermRepo(context: Context, private val plannerRepo: PlannerRepo, dao: EntityDao<Term>) :
    BaseRepository<Term>(context, dao) {

    fun getTerms(plannerId: String): LiveData<List<Term>> = live { dao.all().filter { it.plannerId == plannerId } }

    /** Stores [term] under the next free id (the highest id + 1), in the selected planner unless it names one. */
    fun insert(term: Term) = dao.upsert(
        term.copy(id = (dao.all().maxOfOrNull { it.id } ?: 0) + 1, plannerId = term.plannerId ?: plannerRepo.key)
    )
}
