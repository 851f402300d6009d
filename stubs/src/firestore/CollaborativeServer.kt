// Stand-in for the server that shares collaborative timetables between users (Cloud Firestore),
// which cannot be had here: an in-process store of the shared timetables, their lessons and their
// lesson occurrences, empty until something is put in it.
package firestore

import kotlinx.coroutines.flow.MutableStateFlow
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLesson
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeLessonOccurrence
import zalbevik.android.gradehelper.data.firestore.model.CollaborativeTimetable

object CollaborativeServer {
    val timetables = MutableStateFlow<Map<String, CollaborativeTimetable>>(emptyMap())
    val lessons = MutableStateFlow<Map<String, CollaborativeLesson>>(emptyMap())
    val occurrences = MutableStateFlow<List<CollaborativeLessonOccurrence>>(emptyList())
}
