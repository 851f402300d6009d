package repository

import firestore.CollaborativeServer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable
import zalbevik.android.gradehelper.realm.LessonOccurrence

/** Timetables shared with other users, read from and written to their server. */
class CollaborativeTimetableRepository {

    /** Every shared lesson occurrence known to this device. */
    val lessonOccurrences: StateFlow<List<CollaborativeLessonOccurrence>> =
        CollaborativeServer.occurrences

    fun getTimetableFlow(id: String): Flow<CollaborativeTimetable?> =
        CollaborativeServer.timetables.map { it[id] }

    suspend fun getCollaborativeTimetable(id: String?): CollaborativeTimetable? =
        id?.let { CollaborativeServer.timetables.value[it] }

    /** A copy of the shared lesson with its timetable and occurrences. */
    suspend fun getLesson(id: String): CollaborativeLesson? {
        val stored = CollaborativeServer.lessons.value[id] ?: return null
        return CollaborativeLesson(stored).apply {
            timetable = getCollaborativeTimetable(timetableId)
            occurrences = lessonOccurrences.value
                .filter { it.lessonId == id }
                .map { LessonOccurrence(it.occurrence) }
        }
    }

    /**
     * Writes [lesson] and its [occurrences], replacing the occurrences of [existingIds]. Returns
     * the lesson id, or null when the lesson's timetable is not shared.
     */
    suspend fun upsertLesson(
        lesson: CollaborativeLesson,
        occurrences: List<CollaborativeLessonOccurrence>,
        existingIds: List<String>
    ): String? {
        val timetable = getCollaborativeTimetable(lesson.timetable?.id) ?: return null
        val stored = CollaborativeLesson(lesson).apply {
            timetableId = timetable.id
            this.timetable = null
            this.occurrences = null
        }
        CollaborativeServer.lessons.update { it + (stored.id to stored) }
        val replaced = existingIds.toSet() + occurrences.map { it.id }
        CollaborativeServer.occurrences.update { list ->
            list.filter { it.id !in replaced } + occurrences
        }
        return stored.id
    }
}
