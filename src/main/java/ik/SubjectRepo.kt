package ik

import android.content.Context
import androidx.lifecycle.LiveData
import ek.EntityDao
import zalbevik.android.gradehelper.realm.Subject

/** Subjects with their embedded terms and teachers re-read from their own tables. */
class SubjectRepo(
    context: Context,
    private val plannerRepo: PlannerRepo,
    private val termRepo: TermRepo,
    private val teacherRepo: TeacherRepo,
    dao: EntityDao<Subject>
) : BaseRepository<Subject>(context, dao) {

    fun getSubjects(plannerId: String): LiveData<List<Subject>?> =
        live { dao.all().filter { it.plannerId == plannerId }.map(relinker()) }

    fun getSubject(plannerId: String, id: String): LiveData<Subject?> = live { find(id)?.takeIf { it.plannerId == plannerId } }

    fun find(id: String): Subject? = dao.get(id)?.let(relinker())

    /** Stores a new subject in the selected planner unless it names one; false without a planner or on a taken id. */
    fun save(subject: Subject): Boolean {
        val plannerId = subject.plannerId ?: plannerRepo.key ?: return false
        if (dao.get(subject.id) != null) return false
        dao.upsert(subject.copy(plannerId = plannerId))
        return true
    }

    /** Writes [subject] over the stored subject [id], keeping that id and its planner, remote id and creation time. */
    fun update(id: String, subject: Subject): Boolean {
        val old = dao.get(id) ?: return false
        dao.upsert(subject.copy(id = id, plannerId = old.plannerId, remoteId = old.remoteId, createdAt = old.createdAt, archived = old.archived))
        return true
    }

    private fun relinker(): (Subject) -> Subject {
        val terms = termRepo.dao.all().associateBy { it.id }
        val teachers = teacherRepo.dao.all().associateBy { it.id }
        return { s -> s.copy(terms = s.terms?.map { terms[it.id] ?: it }, teachers = s.teachers?.map { teachers[it.id] ?: it }) }
    }
}
