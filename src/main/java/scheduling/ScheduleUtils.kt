package scheduling

import android.content.Context
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjuster
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Holiday
import zalbevik.android.gradehelper.realm.Timetable
import zalbevik.android.gradehelper.utilities.MyApplication

/** The day a week starts on. */
data class WeekSettings(val firstDayOfWeek: DayOfWeek) {
    val startOfWeekAdjuster: TemporalAdjuster = TemporalAdjusters.previousOrSame(firstDayOfWeek)
}

/** Week and day indexes of dates in a timetable. */
object ScheduleUtils {

    /** Pref `pref_first_day` (ISO day number, 1 = Monday), else the first day of the app locale's week. */
    fun getWeekSettings(context: Context): WeekSettings = WeekSettings(
        PreferencesHelper.getPreferences(context).getString("pref_first_day", null)
            ?.toIntOrNull()?.takeIf { it in 1..7 }?.let(DayOfWeek::of)
            ?: WeekFields.of(MyApplication.getLocale(context)).firstDayOfWeek
    )

    /**
     * The rotation week (0 until [numberOfPeriods]) of [date], counting weeks that start on the first day of
     * [settings] from the week of [startDate]; −1 before that week. Weeks are seven days whatever [numberOfDays]
     * and [daysOfWeek] say.
     */
    fun getWeekIndex(
        date: LocalDate,
        startDate: LocalDate,
        numberOfDays: Int,
        numberOfPeriods: Int,
        settings: WeekSettings,
        daysOfWeek: List<DayOfWeek>
    ): Int {
        val weeks = ChronoUnit.WEEKS.between(
            startDate.with(settings.startOfWeekAdjuster), date.with(settings.startOfWeekAdjuster)
        )
        return if (weeks < 0) -1 else Math.floorMod(weeks, numberOfPeriods.coerceAtLeast(1).toLong()).toInt()
    }

    /**
     * The rotation week of [date] in [timetable]: Monday-to-Sunday weeks counted from the week of its
     * currentWeekDate (week 0), else of its startDate; −1 outside its start and end dates. Holidays do not stop
     * the rotation.
     */
    fun getWeekIndex(date: LocalDate, timetable: Timetable, holidays: List<Holiday>): Int {
        if (timetable.startDate?.isAfter(date) == true || timetable.endDate?.isBefore(date) == true) return -1
        val reference = timetable.currentWeekDate ?: timetable.startDate ?: return 0
        val weeks = ChronoUnit.WEEKS.between(reference.with(DayOfWeek.MONDAY), date.with(DayOfWeek.MONDAY))
        return Math.floorMod(weeks, timetable.numberOfWeeks.coerceAtLeast(1).toLong()).toInt()
    }

    /**
     * WEEKLY: the ISO day of [date], 0 = Monday. SHIFT: the day of the dayCount-day cycle, counting only school
     * days (in daysOfWeek, outside [holidays]) from the startDate; −1 before it or on a day off.
     */
    fun getDayIndex(date: LocalDate, timetable: Timetable, settings: WeekSettings, holidays: List<Holiday>): Int {
        if (timetable.type == Timetable.TimetableType.WEEKLY) return date.dayOfWeek.value - 1
        val start = timetable.startDate ?: return -1
        fun isSchoolDay(day: LocalDate) =
            (timetable.daysOfWeek.isEmpty() || day.dayOfWeek in timetable.daysOfWeek) &&
                holidays.none { !day.isBefore(it.startDate) && !day.isAfter(it.endDate) }
        if (date.isBefore(start) || !isSchoolDay(date)) return -1
        val schoolDays = generateSequence(start) { it.plusDays(1) }.takeWhile { it.isBefore(date) }.count(::isSchoolDay)
        return schoolDays % timetable.dayCount.coerceAtLeast(1)
    }

    /** The name given to the 0-based week [index] on the week-names page, else "Week n". */
    fun getWeekName(context: Context, index: Int, numberOfPeriods: Int): String =
        PreferencesHelper.getPreferences(context).getString(weekNameKey(index), null).takeUnless { it.isNullOrEmpty() }
            ?: context.getString(R.string.timetable_week_format, (index + 1).toString())

    /** The preference that holds the name of the 0-based week [index]. */
    fun weekNameKey(index: Int) = "week_name_$index"
}
