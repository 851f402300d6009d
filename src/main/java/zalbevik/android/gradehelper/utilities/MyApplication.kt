package zalbevik.android.gradehelper.utilities

import android.app.Application
import android.content.Context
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

/** Opens the default Realm and holds the app's repositories, all on that one Realm. */
class MyApplication : Application() {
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

    /** Builds the configuration of the app's Realm file. */
    val realmConfig get() = RealmConfigs

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfigs.create(this))
    }

    companion object {
        /** The locale the app's texts are shown in. */
        fun getLocale(context: Context): Locale = context.resources.configuration.locales[0]
    }
}
