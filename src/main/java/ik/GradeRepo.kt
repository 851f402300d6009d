package ik

import android.content.Context
import androidx.lifecycle.LiveData
import ek.EntityDao
import model.Mark

/** Marks, with their subject and term re-read from their own tables. */
class GradeRepo(
    context: Context,
    plannerRepo: PlannerRepo,
    private val termRepo: TermRepo,
    private val subjectRepo: SubjectRepo,
    dao: EntityDao<Mark>
) : BaseRepository<Mark>(context, dao) {

    fun getMarks(plannerId: String): LiveData<List<Mark>> =
        live { dao.all().filter { it.subject.plannerId == plannerId }.map(::relink) }

    fun find(id: String): Mark? = dao.get(id)?.let(::relink)

    fun addMark(mark: Mark) = dao.upsert(mark)

    /** Writes [mark] over the stored mark [id], keeping that id, its remote id and creation time. */
    fun updateMark(id: String, mark: Mark): Boolean {
        val old = dao.get(id) ?: return false
        dao.upsert(Mark(id, old.remoteId, mark.subject, mark.term, mark.value, mark.weight, mark.category, mark.note, mark.date, old.createdAt))
        return true
    }

    private fun relink(m: Mark) = Mark(
        m.id, m.remoteId, subjectRepo.find(m.subject.id) ?: m.subject, termRepo.dao.get(m.term.id.toString()) ?: m.term,
        m.value, m.weight, m.category, m.note, m.date, m.createdAt
    )
}
