package zalbevik.android.gradehelper.utilities

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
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
import java.util.Locale
import repository.CollaborativeTimetableRepository
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.backup.workers.DriveRestoreWorker
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystem

/** Opens the default Realm and holds the app's repositories, all on that one Realm. */
class MyApplication : Application(), Configuration.Provider {
    private val realm by lazy { Realm.getDefaultInstance() }

    val plannerRepository by lazy { PlannerRepo(this, realm.plannerDao()) }
    val termRepository by lazy { TermRepo(this, plannerRepository, realm.termDao()) }
    val teacherRepository by lazy { TeacherRepo(this, plannerRepository, realm.teacherDao()) }
    val subjectRepository by lazy {
        SubjectRepo(this, plannerRepository, termRepository, teacherRepository, realm.subjectDao())
    }
    val timetableRepository by lazy { TimetableRepo(this, plannerRepository, realm.timetableDao()) }
    val lessonRepository by lazy {
        LessonRepo(
            this, plannerRepository, subjectRepository, teacherRepository, timetableRepository,
            realm.lessonDao(), realm.lessonOccurrenceDao()
        )
    }
    val occurrenceRepository by lazy { LessonOccurrenceRepo(this, lessonRepository, realm.lessonOccurrenceDao()) }
    val attendanceRepository by lazy { AttendanceRepo(this, plannerRepository, realm.attendanceDao()) }
    val gradeRepository by lazy {
        GradeRepo(this, plannerRepository, termRepository, subjectRepository, realm.gradeDao())
    }
    val eventRepository by lazy {
        EventRepo(
            this, plannerRepository, subjectRepository,
            realm.eventDao(), realm.eventTypeDao(), realm.examDao()
        )
    }
    val holidayRepository by lazy { HolidayRepo(this, plannerRepository, realm.holidayDao()) }
    val collaborativeTimetableRepository by lazy { CollaborativeTimetableRepository() }

    /** Builds the configuration of the app's Realm file. */
    val realmConfig get() = RealmConfigs

    /** WorkManager builds DriveRestoreWorker with a Drive client; other workers are built the default way. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(object : WorkerFactory() {
            override fun createWorker(
                appContext: Context,
                workerClassName: String,
                workerParameters: WorkerParameters
            ): ListenableWorker? =
                if (workerClassName == DriveRestoreWorker::class.java.name) {
                    DriveRestoreWorker(appContext, workerParameters, driveService())
                } else null
        }).build()

    /** The Drive client; pref `drive_root_url` or system property `drive.root.url` overrides its server. */
    private fun driveService(): Drive {
        val rootUrl = PreferencesHelper.getPreferences(this).getString("drive_root_url", null)
            ?: System.getProperty("drive.root.url")
        return Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
            .setApplicationName(getString(R.string.app_name))
            .apply { if (rootUrl != null) setRootUrl(rootUrl) }
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfigs.create(this))
    }

    companion object {
        /** The locale the app's texts are shown in. */
        fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]

        /** The grading system chosen in GradingSystemChooserActivity (pref `grading_system`), else 1 to 10. */
        fun getGradingSystem(context: Context): GradingSystem? = GradingSystem.byId(
            PreferencesHelper.getPreferences(context).getString("grading_system", GradingSystem.TEN.name)
        )
    }
}
