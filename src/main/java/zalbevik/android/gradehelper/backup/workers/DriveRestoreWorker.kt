/*
 * Restores the app's database from a backup stored in a Google Drive folder, run as a background
 * WorkManager job. doWork finds the backup file in the folder whose id is passed in the input
 * data, downloads it into a cache directory and opens it as a separate Realm. It then builds the
 * same repository set over that Realm and over the default Realm through createRepos. It reads
 * every entity type from the backup and writes them over the default data. All Realm work runs on
 * one dedicated thread, and the cache directory is removed when the job ends.
 */
package zalbevik.android.gradehelper.backup.workers

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.api.services.drive.Drive
import com.google.firebase.crashlytics.FirebaseCrashlytics
import zalbevik.android.gradehelper.realm.Lesson
import ei.downloadFile
import ei.listFiles
import ek.RealmConfigs
import ek.attendanceDao
import ek.eventDao
import ek.eventTypeDao
import ek.examDao
import ek.gradeDao
import ek.holidayDao
import ek.lessonDao
import ek.lessonOccurrenceDao
import ek.plannerDao
import ek.subjectDao
import ek.teacherDao
import ek.termDao
import ek.timetableDao
import ik.AttendanceRepo
import ik.EventRepo
import ik.GradeRepo
import ik.HolidayRepo
import ik.LessonOccurrenceRepo
import ik.LessonRepo
import ik.PlannerRepo
import ik.SubjectRepo
import ik.TeacherRepo
import ik.TermRepo
import ik.TimetableRepo
import io.realm.Realm
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The Drive client is passed in through the constructor, so the WorkerFactory that creates this
 * worker has to supply it.
 */
class DriveRestoreWorker(
    context: Context,
    workerParameters: WorkerParameters,
    private val driveService: Drive
): CoroutineWorker(context, workerParameters) {
    companion object {}

    /**
     * Bundles the eleven repositories built over one Realm, so the backup Realm and the default
     * Realm can be handled through the same set of fields.
     */
    private data class Repo(
        val plannerRepo: PlannerRepo,
        val attendanceRepo: AttendanceRepo,
        val termRepo: TermRepo,
        val subjectRepo: SubjectRepo,
        val gradeRepo: GradeRepo,
        val eventRepo: EventRepo,
        val teacherRepo: TeacherRepo,
        val timetableRepo: TimetableRepo,
        val lessonRepo: LessonRepo,
        val lessonOccurrenceRepo: LessonOccurrenceRepo,
        val holidayRepo: HolidayRepo,
    )

    /**
     * Build order follows the constructor dependencies: plannerRepo comes first because every
     * other repository except lessonOccurrenceRepo takes it. Term, teacher and timetable repos
     * come before the subject and lesson repos that use them. lessonRepo is built before
     * lessonOccurrenceRepo, and both receive the lesson occurrence DAO.
     */
    private fun createRepos(realm: Realm): Repo {
        val plannerRepo = PlannerRepo(
            applicationContext,
            realm.plannerDao()
        )
        val termRepo = TermRepo(
            applicationContext,
            plannerRepo,
            realm.termDao(),
        )
        val teacherRepo = TeacherRepo(
            applicationContext,
            plannerRepo,
            realm.teacherDao(),
        )
        val subjectRepo = SubjectRepo(
            applicationContext,
            plannerRepo,
            termRepo,
            teacherRepo,
            realm.subjectDao(),
        )
        val timetableRepo = TimetableRepo(
            applicationContext,
            plannerRepo,
            realm.timetableDao(),
        )
        val lessonRepo = LessonRepo(
            applicationContext,
            plannerRepo,
            subjectRepo,
            teacherRepo,
            timetableRepo,
            realm.lessonDao(),
            realm.lessonOccurrenceDao(),
        )
        val attendanceRepo = AttendanceRepo(
            applicationContext,
            plannerRepo,
            realm.attendanceDao(),
        )
        val gradeRepo = GradeRepo(
            applicationContext,
            plannerRepo,
            termRepo,
            subjectRepo,
            realm.gradeDao(),
        )
        val eventRepo = EventRepo(
            applicationContext,
            plannerRepo,
            subjectRepo,
            realm.eventDao(),
            realm.eventTypeDao(),
            realm.examDao(),
        )
        val lessonOccurrenceRepo = LessonOccurrenceRepo(
            applicationContext,
            lessonRepo,
            realm.lessonOccurrenceDao(),
        )
        val holidayRepo = HolidayRepo(
            applicationContext,
            plannerRepo,
            realm.holidayDao(),
        )
        return Repo(
            plannerRepo,
            attendanceRepo,
            termRepo,
            subjectRepo,
            gradeRepo,
            eventRepo,
            teacherRepo,
            timetableRepo,
            lessonRepo,
            lessonOccurrenceRepo,
            holidayRepo,
        )
    }

    /**
     * Returns failure when no backup is found, the backup cannot be opened, or it holds no
     * planners. In each of these cases the default Realm is not touched.
     */
    override suspend fun doWork(): Result {
        // The !! throws if the caller did not put "folder_id" in the input data.
        val folderId = this.inputData.getString("folder_id")!!
        // The pattern gives a twelve-digit name with minute resolution, used only to name the
        // downloaded file.
        val timeStamp = DateTimeFormatter.ofPattern("yyyyMMddHHmm").format(LocalDateTime.now())

        // Prepare directory
        val dir = File(applicationContext.cacheDir, "drive-restore").apply {
            // Clears anything left by an earlier run before the new download.
            deleteRecursively()
            mkdirs()
        }
        // Removes any file that already has the same timestamped name.
        val backupFile = File(dir, "${timeStamp}.realm").apply { delete() }

        // Realm instances may only be used on the thread that opened them. A single-thread
        // dispatcher makes every step and resumption below run on that one thread.
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val coroutineDispatcher = executor.asCoroutineDispatcher()
        // use closes the dispatcher, which shuts the executor down once the block returns or
        // throws.
        return coroutineDispatcher.use { withContext(it) {

            // Get backup file
            val backupId = driveService.listFiles(folderId)
                .filter { it.name == "backup-db.realm" }
                .map { it.id }
                .minOrNull() ?: return@withContext Result.failure()
            // backupId is the smallest id, in string order, among files named "backup-db.realm".
            // If there is none, failure is returned before anything is downloaded.
            driveService.downloadFile(backupId, backupFile)

            // Get backup realm
            val backupRealm = try {
                // Uses the app's shared config builder but points it at the cache directory and
                // the downloaded file name, so the backup opens as its own Realm.
                val config = RealmConfigs
                    .configBuilder(applicationContext)
                    .directory(dir)
                    .name(backupFile.name)
                    .build()
                Realm.getInstance(config)
            } catch (ex: Exception) {
                Log.e("DriveRestoreWorker", "Failed to open backup", ex)
                FirebaseCrashlytics.getInstance().recordException(ex)
                // Deletes the downloaded file so a broken backup is not left in the cache.
                dir.deleteRecursively()
                return@withContext Result.failure()
            }

            // Get backup data
            val backupRepo = createRepos(backupRealm)
            val planners = backupRepo.plannerRepo.readAll()
            // An empty planner list is treated as an unusable backup, and the restore stops before
            // the default data is cleared.
            if (planners.isEmpty()) {
                Log.e("DriveRestoreWorker", "No planners were found in while restoring")
                backupRealm.close()
                dir.deleteRecursively()
                return@withContext Result.failure()
            }
            // Every entity is read from the backup before the default Realm is opened.
            val terms = backupRepo.termRepo.readAll()
            val subjects = backupRepo.subjectRepo.readAll()
            val grades = backupRepo.gradeRepo.readAll()
            val events = backupRepo.eventRepo.readAll()
            val teachers = backupRepo.teacherRepo.readAll()
            val attendances = backupRepo.attendanceRepo.readAll()
            val timetables = backupRepo.timetableRepo.readAll()
            val lessons = backupRepo.lessonRepo.readAll()
            val lessonOccurrences = backupRepo.lessonOccurrenceRepo.readAll()
            val holidays = backupRepo.holidayRepo.readAll()

            val defaultRealm = Realm.getDefaultInstance()
            val repo = createRepos(defaultRealm)
            // Planners are cleared and inserted one by one, while every other type goes through
            // replaceAll. Planners are written first, before the data that references them.
            repo.plannerRepo.clear()
            planners.forEach { repo.plannerRepo.insert(it) }
            repo.termRepo.replaceAll(terms)
            repo.subjectRepo.replaceAll(subjects)
            repo.gradeRepo.replaceAll(grades)
            repo.eventRepo.replaceAll(events)
            repo.teacherRepo.replaceAll(teachers)
            repo.attendanceRepo.replaceAll(attendances)
            repo.timetableRepo.replaceAll(timetables)
            repo.lessonRepo.replaceAll(lessons)
            // Indexes the backup lessons by id so each occurrence can be paired with its lesson.
            val unmanagedLessons: MutableMap<String, Lesson> = mutableMapOf()
            lessons.forEach { unmanagedLessons[it.id] = it }
            repo.lessonOccurrenceRepo.replaceAll(
                lessonOccurrences.mapNotNull {
                    val lessonId = it.lessonId
                    val l = if (lessonId != null)
                        unmanagedLessons[lessonId]
                    else null
                    // Occurrences with a null lessonId, or with an id that matches no backup
                    // lesson, are dropped by mapNotNull. For example, an occurrence pointing at
                    // lesson "a" when the backup has no lesson "a" is not restored.
                    if (l != null) LessonOccurrenceRepo.Link(it, l) else null
                }
            )
            repo.holidayRepo.replaceAll(holidays)

            // Both Realms are closed on this same thread before the temporary file and directory
            // are removed.
            backupRealm.close()
            defaultRealm.close()
            backupFile.delete()
            dir.deleteRecursively()
            Result.success()
        } }
    }
}
