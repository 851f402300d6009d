/*
 * Exercises rules enforced by the application's own repositories. It covers which planner and
 * timetable count as selected when the stored choice is missing or stale, and how inserts fill in
 * missing ids and planner ids. It also covers how reads attach the current version of a subject to
 * lessons and events.
 */
package ik

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication

    /**
     * Builds a WEEKLY timetable for a planner, with Monday as its only day and no dates.
     */
    private fun timetable(id: String, plannerId: String) = Timetable(
        id, plannerId, id, null, Timetable.TimetableType.WEEKLY, Timetable.OccurrenceMode.HOUR, 5, 1, null,
        null, null, null, listOf(DayOfWeek.MONDAY), emptyList(), null
    )

    @Test
    fun selectionFallsBackToTheFirstPlannerAndItsFirstTimetable() = runBlocking {
        val planners = app.plannerRepository
        val timetables = app.timetableRepository
        listOf(Planner("p", "P"), Planner("q", "Q")).forEach(planners::insert)
        timetables.replaceAll(listOf(timetable("tq", "q"), timetable("tp", "p")))
        // With nothing stored, the first inserted planner p is selected, and with it p's timetable
        // tp, although tq is listed first.
        assertEquals("p" to "tp", planners.key to timetables.getSelectedTimetableId())
        planners.select("q")
        // Selecting q switches the selected timetable to q's.
        assertEquals("q" to "tq", planners.key to timetables.getSelectedTimetableId())
        planners.delete("q")
        // A timetable of another planner is passed over; an unknown id may be a shared timetable.
        PreferencesHelper.getPreferences(app).edit().putString("selected_timetable_id", "tq").commit()
        // After q is deleted, the key falls back to p, and the stored id tq, which belongs to
        // another planner, is passed over for tp.
        assertEquals("p" to "tp", planners.key to timetables.getSelectedTimetableId())
        PreferencesHelper.getPreferences(app).edit().putString("selected_timetable_id", "shared").commit()
        assertEquals("shared", timetables.getSelectedTimetableId())
        // getTimetable looks up timetable ids, so the planner id p finds nothing.
        assertNull(timetables.getTimetable("p"))
    }

    @Test
    fun writesFillInIdsAndReadsRelinkSubjects() = runBlocking {
        app.plannerRepository.insert(Planner("p", "P"))
        app.termRepository.insert(Term(0, null, "First", null, null))
        app.termRepository.insert(Term(0, null, "Second", null, null))
        // Terms inserted with id 0 and no planner get the ids 1 and 2 in insertion order, and the
        // selected planner p.
        assertEquals(listOf(1L to "p", 2L to "p"), app.termRepository.readAll().map { it.id to it.plannerId })

        val maths = Subject("s", null, null, null, null, "Maths", 1, null, null, null)
        val lesson = Lesson("l", null, null, "L", 0, null, null, maths, null).apply { timetable = timetable("t", "p") }
        // For a lesson not yet stored, both the update and the occurrence replacement return
        // false; insertLesson then returns the lesson's id.
        assertFalse(app.lessonRepository.updateLesson(lesson))
        assertFalse(app.occurrenceRepository.replaceOccurrences(emptyList(), lesson))
        assertEquals("l", app.lessonRepository.insertLesson(lesson))
        app.eventRepository.insert(LessonEvent("e", "p", "E", LocalDate.now(), null, null, null, false, false, maths, null))
        // Replacing the subjects renames s. Later reads of the lesson and the event show Algebra,
        // so they link to the subject by id rather than keeping the copy they were saved with.
        app.subjectRepository.replaceAll(listOf(maths.copy(name = "Algebra", plannerId = "p")))
        assertEquals("Algebra", app.lessonRepository.findLesson("t", "l")?.subject?.name)
        assertEquals("Algebra", (app.eventRepository.getEntry("p", "e") as LessonEvent).subject?.name)
    }
}
