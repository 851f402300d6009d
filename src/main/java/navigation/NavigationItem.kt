package navigation

import androidx.annotation.StringRes
import zalbevik.android.gradehelper.R

/**
 * The sections of MainActivity's bottom navigation. [identifier] is the menu item id and the value
 * of the "k_override_identifier" extra that opens the section.
 */
enum class NavigationItem(val identifier: Int, @StringRes val titleRes: Int) {
    AGENDA(1, R.string.nav_agenda),
    TIMETABLE(2, R.string.nav_timetable),
    SUBJECTS(3, R.string.nav_subjects),
    GRADES(4, R.string.nav_grades)
}
