/*
 * Reads agenda and timetable entries from the local data source through the repositories held by
 * MyApplication. Each read first looks up the planner for the repository's key and, for timetable
 * reads, the selected timetable; if either is missing it returns an empty result instead of
 * querying. Agenda reads drop deleted events, sort them by date and group them by date. Timetable
 * reads build one list per day through EntryProvider. openRealm and updateEntryTimestamp work on a
 * Realm directly, build repositories over its DAOs, and close it when done.
 */
package app.planner

import android.content.Context
import android.util.Log
import ek.plannerDao
import ek.eventDao
import ek.eventTypeDao
import ek.examDao
import ik.BaseRepository.DataSource
import ik.EventRepo
import ik.PlannerRepo
import app.timetable.EntryProvider
import app.timetable.TimetableEntry
import zalbevik.android.gradehelper.realm.AgendaEvent
import zalbevik.android.gradehelper.realm.ExamEvent
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.utilities.MyApplication
import io.realm.Realm
import java.time.LocalDateTime
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toJavaLocalDate
import kotlinx.datetime.toKotlinLocalDate
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

/**
 * Reads planner entries and timetable entries from the local data source.
 */
object PlannerDao {

    /**
     * Returns agenda entries grouped by date for a date range, excluding deleted entries.
     *
     * Dates are returned as [LocalDate] (kotlinx-datetime).
     */
    suspend fun getGroupedEntries(
        app: MyApplication,
        start: LocalDate,
        end: LocalDate
    ): Map<LocalDate, List<AgendaEvent>> {
        val plannerRepo = app.plannerRepository
        val entryRepo = app.eventRepository

        // A missing planner means there is nothing to query, so the caller gets an empty map.
        val planner = plannerRepo.getPlanner(plannerRepo.key, DataSource.LOCAL) ?: return emptyMap()

        // Sorting before groupBy matters: groupBy keeps keys in first-seen order and elements in
        // input order, so the map iterates dates ascending and each day's list stays in date
        // order.
        val entries = entryRepo.getEntries(
            planner.id,
            start.toJavaLocalDate(),
            end.toJavaLocalDate(),
            DataSource.LOCAL
        )
            .filter { !it.isDeleted }
            .sortedWith(DateComparator())

        return entries.groupBy { it.date.toKotlinLocalDate() }
    }

    /**
     * Returns entries from today to seven days ahead, excluding deleted entries, grouped by date.
     */
    @OptIn(ExperimentalTime::class)
    suspend fun getUpcomingEntries(app: MyApplication): Map<LocalDate, List<AgendaEvent>> {
        val plannerRepo = app.plannerRepository
        val entryRepo = app.eventRepository

        val planner = plannerRepo.getPlanner(plannerRepo.key, DataSource.LOCAL) ?: return emptyMap()

        // The window runs from today in the device's time zone to seven days later; if today is a
        // Monday, the end is the following Monday.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val end = today.plus(7, DateTimeUnit.DAY)

        return entryRepo.getEntries(
            planner.id,
            today.toJavaLocalDate(),
            end.toJavaLocalDate(),
            DataSource.LOCAL
        )
            .filter { !it.isDeleted }
            .sortedWith(DateComparatorAlt())
            .groupBy { it.date.toKotlinLocalDate() }
    }

    /**
     * Returns timetable entries for each day within `[-sideDays, sideDays]` of today, keyed by
     * date. Each value is sorted by the current timetable's occurrence mode.
     */
    @OptIn(ExperimentalTime::class)
    suspend fun getWeekTimetables(app: MyApplication, sideDays: Int): Map<LocalDate, List<TimetableEntry>> {
        val plannerRepo = app.plannerRepository
        val ttRepo = app.timetableRepository
        val lessonRepo = app.lessonRepository

        val planner = plannerRepo.getPlanner(plannerRepo.key, DataSource.LOCAL) ?: return emptyMap()
        // The selected timetable id comes from the timetable repository; if no timetable matches
        // it, the result is empty.
        val timetable = ttRepo.getTimetable(planner.id, ttRepo.getSelectedTimetableId(), DataSource.LOCAL)
            ?: return emptyMap()

        val lessons = lessonRepo.getLessons(planner.id, DataSource.LOCAL)
        val hours = ttRepo.getHours(timetable.id, DataSource.LOCAL)
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // The sort mode is read once and reused for every day's lookup.
        val sortMode = EntryProvider.getSortMode(app)

        // The offset range yields 2 * sideDays + 1 keys, from earliest to latest; sideDays 3 gives
        // seven days, and a negative value gives an empty map. Each day's list is re-sorted by
        // slot after EntryProvider returns it.
        return (-sideDays..sideDays).associate { offset ->
            val start = today.plus(offset, DateTimeUnit.DAY)
            start to EntryProvider.getEntriesForDate(hours, start.toJavaLocalDate(), timetable, lessons, sortMode)
                .sortedWith(TimetableSlotComparator(timetable))
        }
    }

    /**
     * Returns timetable entries for today and the following seven days, flattened into a single
     * list.
     */
    @OptIn(ExperimentalTime::class)
    suspend fun getWeekTimetableEntries(app: MyApplication): List<TimetableEntry> {
        val plannerRepo = app.plannerRepository
        val ttRepo = app.timetableRepository
        val lessonRepo = app.lessonRepository

        val planner = plannerRepo.getPlanner(plannerRepo.key, DataSource.LOCAL) ?: return emptyList()
        val timetable = ttRepo.getTimetable(planner.id, ttRepo.getSelectedTimetableId(), DataSource.LOCAL)
            ?: return emptyList()

        val lessons = lessonRepo.getLessons(planner.id, DataSource.LOCAL)
        val hours = ttRepo.getHours(timetable.id, DataSource.LOCAL)
        // This gives the same local date as todayIn in the other methods.
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        val sortMode = EntryProvider.getSortMode(app)

        val days = 7
        val entries = mutableListOf<TimetableEntry>()
        // The range 0..days is inclusive, so eight days are read: today plus the seven after it.
        // Days are appended in order and not re-sorted across days.
        for (i in 0..days) {
            val date = today.plus(i, DateTimeUnit.DAY).toJavaLocalDate()
            entries.addAll(EntryProvider.getEntriesForDate(hours, date, timetable, lessons, sortMode))
        }
        return entries
    }

    /** Opens a Realm with the application's configuration, or returns null if that fails. */
    fun openRealm(context: Context): Realm? {
        // Any exception from building the configuration or opening the instance is logged and
        // turned into null; a caller that gets a Realm must close it.
        return try {
            Realm.getInstance(
                (context.applicationContext as MyApplication).realmConfig.create(context)
            )
        } catch (e: Exception) {
            Log.e("RealmDao", "Could not open Realm.", e)
            null
        }
    }

    /**
     * Sets the timestamp of a [LessonEvent] or [ExamEvent] to now if it is not set, or clears it
     * otherwise, and saves the entry.
     */
    suspend fun updateEntryTimestamp(context: Context, entryId: String): Boolean {
        // Without a Realm the toggle cannot run, so false is reported.
        val realm = openRealm(context) ?: return false
        return try {
            // These repositories use this Realm's DAOs, so they must not outlive the close in the
            // finally block.
            val plannerRepo = PlannerRepo(context, realm.plannerDao())
            val entryRepo = EventRepo(
                context, plannerRepo, null,
                realm.eventDao(), realm.eventTypeDao(), realm.examDao()
            )

            // Unlike the other reads, this lookup passes no DataSource.
            val planner = plannerRepo.getPlanner(plannerRepo.key) ?: return false
            val existing = entryRepo.getEntry(planner.id, entryId)

            // The toggle works as follows: a null timestamp becomes the current time and a set one
            // becomes null. Other event types are saved unchanged. The save's result is returned,
            // and an unknown id gives false.
            if (existing != null) {
                when (existing) {
                    is LessonEvent -> {
                        existing.timestamp = if (existing.timestamp == null) LocalDateTime.now() else null
                    }
                    is ExamEvent -> {
                        existing.timestamp = if (existing.timestamp == null) LocalDateTime.now() else null
                    }
                    else -> {}
                }
                entryRepo.updateEntry(existing)
            } else false
        } finally {
            // Runs on every exit, including the early return and exceptions, so the Realm is never
            // left open.
            realm.close()
        }
    }
}
