/*
 * Runs DriveRestoreWorker against FakeDriveServer, which serves files from a temporary directory
 * that the app reaches through the drive_root_url preference. Backups are real Realm files written
 * with the app's Realm config in a separate directory, then copied to the path the worker
 * downloads. The worker is built through the app's WorkerFactory, and doWork runs inline, so
 * results and database state can be checked straight after. A stored planner "old" shows whether a
 * restore replaced the data or left it alone, and the worker's drive-restore cache directory must
 * be gone after both success and failure.
 */
package zalbevik.android.gradehelper.backup.workers

import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import drive.FakeDriveServer
import ek.RealmConfigs
import ek.eventDao
import ek.holidayDao
import ek.lessonDao
import ek.lessonOccurrenceDao
import ek.plannerDao
import ek.subjectDao
import io.realm.Realm
import java.io.File
import java.nio.file.Files
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Lesson
import zalbevik.android.gradehelper.realm.LessonEvent
import zalbevik.android.gradehelper.realm.LessonOccurrence
import zalbevik.android.gradehelper.realm.Planner
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication

@RunWith(RobolectricTestRunner::class)
class DriveRestoreWorkerTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * The fake server serves files from this directory.
     */
    private val drive = Files.createTempDirectory("drive").toFile()
    private val server = FakeDriveServer(drive)
    /**
     * Sits in the "folder" subdirectory, matching the folder_id the worker receives in restore().
     */
    private val backupFile = File(drive, "folder/backup-db.realm")
    private val day = LocalDate.of(2026, 3, 9)

    @Before
    fun setUp() {
        // start() returns the server's root URL; saving it as drive_root_url sends the app's Drive
        // calls to the fake server.
        PreferencesHelper.getPreferences(app).edit().putString("drive_root_url", server.start()).commit()
        // Existing data that a successful restore drops and a failed one must leave in place.
        app.plannerRepository.insert(Planner("old", "Old"))
    }

    @After
    fun tearDown() = server.stop()

    /** Puts a backup Realm file holding [planners] (and what [write] adds) into the Drive folder. */
    private fun putBackup(vararg planners: Planner, write: Realm.() -> Unit = {}) {
        // A fresh directory per backup, so each Realm starts empty; use closes the Realm before
        // the file is copied, so the copy holds everything written.
        val dir = Files.createTempDirectory("backup").toFile()
        Realm.getInstance(RealmConfigs.configBuilder(app).directory(dir).name("backup-db.realm").build()).use {
            it.plannerDao().replaceAll(planners.toList())
            it.write()
        }
        // overwrite lets a later backup replace an earlier one within the same test.
        File(dir, "backup-db.realm").copyTo(backupFile, overwrite = true)
    }

    /** Runs the worker as WorkManager would build it, through the app's WorkerFactory. */
    private fun restore(): ListenableWorker.Result {
        // Runs each task on the calling thread, so no background thread is involved.
        val executor = Executor { it.run() }
        val factory = app.workManagerConfiguration.workerFactory
        // The progress and foreground updaters throw, so a worker that reports either one fails
        // the test.
        val params = WorkerParameters(
            UUID.randomUUID(), workDataOf("folder_id" to "folder"), emptyList(), WorkerParameters.RuntimeExtras(),
            0, 0, executor, EmptyCoroutineContext, WorkManagerTaskExecutor(executor), factory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") }
        )
        // Going through the factory gives the worker the dependencies WorkManager would give it.
        val worker = factory.createWorker(app, DriveRestoreWorker::class.java.name, params) as DriveRestoreWorker
        return runBlocking { worker.doWork() }
    }

    private fun plannerIds() = runBlocking { app.plannerRepository.readAll().map { it.id } }

    @Test
    fun restoreReplacesDataWithTheBackupAndLinksOccurrences() {
        // Occurrence "orphan" points at lesson "gone", which the backup lacks; the restore keeps
        // only "o", linked under lesson l.
        val subject = Subject("s", "p", null, null, null, "Maths", 0, null, null, null)
        putBackup(Planner("p", "Backup")) {
            subjectDao().replaceAll(listOf(subject))
            lessonDao().replaceAll(listOf(Lesson("l", "p", "t", "Maths", 0, null, null, subject, null)))
            lessonOccurrenceDao().replaceAll(listOf(
                LessonOccurrence("o", "l", day, 0, -1, 480, 525, true, null, null, null),
                LessonOccurrence("orphan", "gone", day, 1, -1, 480, 525, true, null, null, null)
            ))
            eventDao().replaceAll(listOf(LessonEvent("e", "p", "Read", day, null, null, null, false, false, subject, null)))
            holidayDao().replaceAll(listOf(Holiday("h", "p", "Break", day, day.plusDays(7))))
        }

        assertEquals(ListenableWorker.Result.success(), restore())

        // Planner "old" is gone and only the backup's "p" remains.
        assertEquals(listOf("p"), plannerIds())
        runBlocking {
            assertEquals(listOf("s"), app.subjectRepository.readAll().map { it.id })
            val lesson = app.lessonRepository.getLessons("p").single()
            assertEquals("l" to listOf("o"), lesson.id to lesson.occurrences!!.map { it.id })
            assertEquals(listOf("o"), app.occurrenceRepository.readAll().map { it.id })
            assertEquals(listOf("e"), app.eventRepository.readAll().events.map { it.id })
            assertEquals(listOf("h"), app.holidayRepository.getHolidays("p").map { it.id })
        }
        // The download directory is removed after a successful restore.
        assertFalse(File(app.cacheDir, "drive-restore").exists())
    }

    @Test
    fun badOrMissingBackupFailsAndLeavesDataUntouched() {
        backupFile.parentFile!!.mkdirs()
        // Three failures in turn: a file that is not a Realm, a Realm with a subject but no
        // planner, and no backup file at all.
        backupFile.writeText("not a realm file")
        assertEquals(ListenableWorker.Result.failure(), restore())
        assertFalse(File(app.cacheDir, "drive-restore").exists())

        // A valid Realm with no planners must still fail.
        putBackup { subjectDao().replaceAll(listOf(Subject("s", "p", null, null, null, "Maths", 0, null, null, null))) }
        assertEquals(ListenableWorker.Result.failure(), restore())
        assertFalse(File(app.cacheDir, "drive-restore").exists())

        // Renaming leaves no backup-db.realm in the folder.
        backupFile.renameTo(File(backupFile.parentFile, "other.realm"))
        assertEquals(ListenableWorker.Result.failure(), restore())

        // After all three failures the old planner is still there and no subject was written.
        assertEquals(listOf("old"), plannerIds())
        runBlocking { assertEquals(emptyList<Subject>(), app.subjectRepository.readAll()) }
    }
}
