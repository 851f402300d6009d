package ik

import android.content.Context
import ek.EntityDao
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence

class LessonOccurrenceRepo(context: Context, private val lessonRepo: LessonRepo, dao: EntityDao<LessonOccurrence>) :
    BaseRepository<LessonOccurrence>(context, dao) {

    /** An occurrence paired with the lesson it belongs to. */
    class Link(val occurrence: LessonOccurrence, val lesson: Lesson)

    @JvmName("replaceAllLinks")
    suspend fun replaceAll(links: List<Link>) =
        dao.replaceAll(links.map { link -> link.occurrence.apply { lessonId = link.lesson.id } })

    /** Makes [occurrences] the whole set of [lesson]'s occurrences; false when the lesson is not stored. */
    suspend fun replaceOccurrences(occurrences: List<LessonOccurrence>, lesson: Lesson): Boolean {
        if (lessonRepo.dao.get(lesson.id) == null) return false
        dao.replaceAll(dao.all().filter { it.lessonId != lesson.id } + occurrences.map { it.apply { lessonId = lesson.id } })
        return true
    }

    suspend fun getOccurrences(lessonId: String): List<LessonOccurrence> = dao.all().filter { it.lessonId == lessonId }
}
