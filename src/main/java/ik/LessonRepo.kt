package ik

import android.content.Context
import ek.EntityDao
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.utilities.MyApplication

/** Lessons are stored with their timetable's id; reads fill in timetable, occurrences, subject and teachers. */
class LessonRepo(
    context: Context,
    private val plannerRepo: PlannerRepo,
    private val subjectRepo: SubjectRepo,
    private val teacherRepo: TeacherRepo,
    private val timetableRepo: TimetableRepo,
    dao: EntityDao<Lesson>,
    private val occurrenceDao: EntityDao<LessonOccurrence>
) : BaseRepository<Lesson>(context, dao) {

    suspend fun getLessons(plannerId: String, source: DataSource = DataSource.LOCAL): List<Lesson> =
        filled(dao.all().filter { it.plannerId == plannerId })

    suspend fun findLesson(timetableId: String, lessonId: String): Lesson? =
        dao.get(lessonId)?.takeIf { it.timetableId == timetableId }?.let { filled(listOf(it)).first() }

    /** Writes [lesson] over its stored row, in its timetable's planner unless it names one; false when there is none. */
    suspend fun updateLesson(lesson: Lesson): Boolean =
        updateExisting(lesson.id, stored(lesson).apply { plannerId = plannerId ?: timetable?.plannerId })

    /** Stores a new lesson in its timetable's planner (else the selected one); its id, or null without a planner. */
    suspend fun insertLesson(lesson: Lesson): String? {
        val row = stored(lesson)
        row.plannerId = row.plannerId ?: row.timetable?.plannerId ?: plannerRepo.key ?: return null
        dao.upsert(row)
        return row.id
    }

    /** Deletes a stored lesson with its occurrences. */
    fun deleteLesson(lessonId: String) {
        occurrenceDao.replaceAll(occurrenceDao.all().filter { it.lessonId != lessonId })
        delete(lessonId)
    }

    /** Writes a shared lesson, its occurrences replacing those of [existingIds]; false when its timetable is not shared. */
    suspend fun updateCollaborativeLesson(
        lesson: CollaborativeLesson,
        occurrences: List<CollaborativeLessonOccurrence>,
        existingIds: List<String>
    ): Boolean = collaborative().upsertLesson(lesson, occurrences, existingIds) != null

    /** Stores a new shared lesson; its id, or null when its timetable is not shared. */
    suspend fun insertCollaborativeLesson(lesson: CollaborativeLesson, occurrences: List<CollaborativeLessonOccurrence>) =
        collaborative().upsertLesson(lesson, occurrences, emptyList())

    private fun collaborative() = (context.applicationContext as MyApplication).collaborativeTimetableRepository

    private fun stored(lesson: Lesson) = lesson.apply { timetableId = timetable?.id ?: timetableId }

    private fun filled(lessons: List<Lesson>): List<Lesson> {
        val occurrences = occurrenceDao.all().groupBy { it.lessonId }
        val timetables = timetableRepo.dao.all().associateBy { it.id }
        val teachers = teacherRepo.dao.all().associateBy { it.id }
        return lessons.onEach { lesson ->
            lesson.occurrences = occurrences[lesson.id].orEmpty()
            lesson.timetable = timetables[lesson.timetableId]
            lesson.subject = lesson.subject?.let { subjectRepo.find(it.id) ?: it }
            lesson.teachers = lesson.teachers?.map { teachers[it.id] ?: it }
        }
    }
}
