package repository

import com.google.firebase.auth.FirebaseAuth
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

    /** Writes the settings of a shared timetable; null when done. */
    suspend fun update(timetable: CollaborativeTimetable): Exception? =
        change(timetable.id) { timetable }

    /** The owner takes [uid] out of the members; null when done. */
    suspend fun removeMember(timetableId: String, uid: String): Exception? =
        change(timetableId, ownerOnly = true) { it.withMembers(it.memberUids - uid) }

    /** The signed-in user leaves the shared timetable; null when done. */
    suspend fun quit(timetableId: String): Exception? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return IllegalStateException("Not signed in")
        return change(timetableId) { it.withMembers(it.memberUids - uid) }
    }

    /** The owner deletes the shared timetable with its lessons for everyone; null when done. */
    suspend fun delete(timetableId: String): Exception? {
        change(timetableId, ownerOnly = true) { null }?.let { return it }
        val lessonIds = CollaborativeServer.lessons.value.filterValues { it.timetableId == timetableId }.keys
        CollaborativeServer.lessons.update { it - lessonIds }
        CollaborativeServer.occurrences.update { list -> list.filter { it.lessonId !in lessonIds } }
        return null
    }

    /** Replaces the shared timetable [id] with [edit] of it (null removes it), as a member or, when [ownerOnly], as its owner. */
    private fun change(id: String, ownerOnly: Boolean = false, edit: (CollaborativeTimetable) -> CollaborativeTimetable?): Exception? {
        val stored = CollaborativeServer.timetables.value[id] ?: return NoSuchElementException(id)
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (ownerOnly && (uid == null || !stored.isOwner(uid))) return SecurityException("Only the owner may do this")
        CollaborativeServer.timetables.update { map -> edit(stored)?.let { map + (id to it) } ?: (map - id) }
        return null
    }

    private fun CollaborativeTimetable.withMembers(uids: List<String>) = CollaborativeTimetable(
        id, plannerId, name, color, type, mode, dayCount, numberOfWeeks, numberOfPeriods, startDate, endDate,
        currentWeekDate, daysOfWeek, schedule, remoteId, subjects, ownerUid, uids
    )
}
