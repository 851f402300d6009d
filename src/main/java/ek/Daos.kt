/*
 * Factory functions that give each Realm table its EntityDao: the table name, the serializer for
 * its rows and how to read a row's id. Each call builds a fresh EntityDao over the same Realm.
 * EntityDao keeps no state of its own, so repeated calls act on the same rows.
 */
package ek

import entity.CourseEntry
import io.realm.Realm
import model.Mark
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.EventType
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.TaskEvent
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.realm.Timetable

/**
 * The table name string selects the stored rows; changing it reads and writes a different table.
 */
fun Realm.plannerDao() = EntityDao(this, "planner", Planner.serializer()) { it.id }
/**
 * Term's id goes through toString, so get and delete must be given its text form.
 */
fun Realm.termDao() = EntityDao(this, "term", Term.serializer()) { it.id.toString() }
fun Realm.teacherDao() = EntityDao(this, "teacher", Teacher.serializer()) { it.id }
fun Realm.subjectDao() = EntityDao(this, "subject", Subject.serializer()) { it.id }
fun Realm.timetableDao() = EntityDao(this, "timetable", Timetable.serializer()) { it.id }
fun Realm.lessonDao() = EntityDao(this, "lesson", Lesson.serializer()) { it.id }
fun Realm.lessonOccurrenceDao() = EntityDao(this, "lessonOccurrence", LessonOccurrence.serializer()) { it.id }
fun Realm.attendanceDao() = EntityDao(this, "attendance", CourseEntry.serializer()) { it.id }
fun Realm.gradeDao() = EntityDao(this, "grade", Mark.serializer()) { it.id }

/** Homework (LessonEvent) and events (ExamEvent); tests live in [examDao]. */
fun Realm.eventDao() = EntityDao(this, "event", AgendaEvent.serializer()) { it.id }
fun Realm.eventTypeDao() = EntityDao(this, "eventType", EventType.serializer()) { it.id }
fun Realm.examDao() = EntityDao(this, "exam", TaskEvent.serializer()) { it.id }
fun Realm.holidayDao() = EntityDao(this, "holiday", Holiday.serializer()) { it.id }
