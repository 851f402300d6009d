/*
 * Drives the app's dialogs inside a Robolectric-built MainActivity. Each test opens a dialog from
 * the options menu, from a factory or from a picker. It then acts on the dialog's views or buttons
 * and checks the saved preferences, the callback value, a toast or the next started activity. The
 * helpers fromMenu, press and shown idle the main looper after acting, because the dialogs react
 * through posted work. Without that idle, isShowing and the callbacks would still reflect the
 * state before the click.
 */
package app.sheets

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TextView
import app.ui.binding.SubjectChooserAddBinding
import app.ui.binding.SubjectChooserItemBinding
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.uncheckAllItems
import com.google.android.material.textfield.TextInputEditText
import dialogs.SubjectPicker
import extensions.createDialogBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import preferences.PreferencesHelper
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.settings.PlannersActivity
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    /**
     * Built and fully set up, so menu clicks and dialogs have a window to attach to. JUnit creates
     * a new test instance for each test method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Clicks the options item, lets queued main-thread work run so the dialog appears, then takes
     * the latest dialog. The cast fails if the item opens anything other than a MaterialDialog.
     */
    private fun fromMenu(item: Int): MaterialDialog {
        shadowOf(activity).clickMenuItem(item)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    private fun MaterialDialog.press(which: WhichButton) {
        // Idling after the click makes sure the dialog's dismiss or callback has run before the
        // test asserts.
        getActionButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Shows a factory-built dialog and idles; apply returns the same dialog so calls can chain.
     */
    private fun MaterialDialog.shown() = apply { show(); shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun attendanceLimitsShowDefaultsAndSaveNumbersOnly() {
        val dialog = fromMenu(R.id.action_attendance_limits)
        val absences = dialog.findViewById<TextInputEditText>(R.id.etAbsences)
        val delays = dialog.findViewById<TextInputEditText>(R.id.etDelays)
        // Both fields open at 14, the values shown when no limits have been stored yet.
        assertEquals("14", absences.text.toString())
        assertEquals("14", delays.text.toString())

        // A non-number in either field makes the positive button keep the dialog open and show the
        // generic error toast instead of saving.
        delays.setText("x")
        dialog.press(WhichButton.POSITIVE)
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.message_error), ShadowToast.getTextOfLatestToast())

        absences.setText("3")
        delays.setText("5")
        dialog.press(WhichButton.POSITIVE)
        assertFalse(dialog.isShowing)
        // Valid input is stored as ints under maxAbs and maxDelays; the fallback 0 in getInt would
        // show up if a key were missing.
        val prefs = PreferencesHelper.getPreferences(activity)
        assertEquals(3, prefs.getInt("maxAbs", 0))
        assertEquals(5, prefs.getInt("maxDelays", 0))
    }

    @Test
    fun helpShowsVersionAndTheFeedbackLink() {
        val dialog = fromMenu(R.id.action_help)
        val intro = dialog.findViewById<TextView>(R.id.tvIntroduction).text.toString()
        // The introduction starts with the app name, then the version name and code of the test
        // build, here 1.0 (1). The whole text is passed as the failure message.
        assertTrue(intro, intro.startsWith(activity.getString(R.string.helpfeed_name) + " 1.0 (1)"))
        val link = dialog.findViewById<TextView>(R.id.tvBugsFeatures).text as Spanned
        // single() fails if the text holds no link or more than one. The link must equal the
        // mailto address the factory builds for this activity.
        val url = link.getSpans(0, link.length, URLSpan::class.java).single().url
        assertEquals(HelpFeedbackDialogFactory.buildFeedbackMailto(activity), url)
    }

    @Test
    fun numberPickerReportsTheValueInItsRange() {
        var picked: Int? = null
        // The arguments are title, current value 5, minimum 2 and maximum 20. The picker must open
        // on 5 within 2..20, and after it moves to 7 the positive button passes 7 to the callback.
        val dialog = NumberPickerDialogFactory.createNumberPickerDialog(activity, "Days", 5, 2, 20) { picked = it }.shown()
        val picker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
        assertEquals(listOf(2, 20, 5), listOf(picker.minValue, picker.maxValue, picker.value))
        picker.value = 7
        dialog.press(WhichButton.POSITIVE)
        assertEquals(7, picked)

        // With the value, both bounds and the callback all null, the picker still opens and its
        // range falls back to 0..100.
        val defaults = NumberPickerDialogFactory.createNumberPickerDialog(activity, "Any", null, null, null, null)
            .shown().findViewById<NumberPicker>(R.id.numberPicker)
        assertEquals(listOf(0, 100), listOf(defaults.minValue, defaults.maxValue))
    }

    @Test
    fun termPickerPreselectsEqualTerms() {
        // term(id) builds a new object on every call, so the preselected term(2) is equal to, but
        // not the same object as, the listed term(2). Preselection therefore goes by equality, and
        // confirming without changes returns just that term.
        fun term(id: Long) = Term(id, "p", "Term $id", LocalDate.of(2025, id.toInt(), 1), null)
        var chosen: Collection<Term>? = null
        val dialog = TermPickerSheet.createTermPicker(activity, createDialogBehavior(activity),
            listOf(term(1), term(2), term(3)), listOf(term(2))) { chosen = it }.shown()
        dialog.press(WhichButton.POSITIVE)
        assertEquals(listOf(term(2)), chosen?.toList())
    }

    @Test
    fun plannerChooserCardClosesItAndOpensThePlanners() {
        // Shown directly. Clicking the create card must dismiss the chooser and start the planners
        // screen.
        PlannerChooserDialog(activity).show()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btn_create).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(PlannersActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun teacherPickerPreselectsByIdAllowsNoneAndCreates() {
        // The preselected teacher shares only the id b with Bob; its planner is null and its name
        // differs. The picker therefore matches by id and reports the listed Bob.
        val teachers = listOf(Teacher("a", "p", "Ann"), Teacher("b", "p", "Bob"))
        var chosen: Collection<Teacher>? = null
        fun picker() = TeacherPickerSheet.createTeacherPicker(activity, teachers, listOf(Teacher("b", null, "Robert")),
            createDialogBehavior(activity)) { chosen = it }.shown()
        // Each picker() call builds and shows a new dialog with the same preselection, so the
        // three checks do not affect each other.
        picker().press(WhichButton.POSITIVE)
        assertEquals(listOf(teachers[1]), chosen?.toList())

        // Confirming with everything unticked still calls back, with an empty collection rather
        // than leaving the previous value.
        picker().apply { uncheckAllItems() }.press(WhichButton.POSITIVE)
        assertEquals(emptyList<Teacher>(), chosen?.toList())

        // The negative button returns no choice; it starts the create screen with entity_type 7,
        // the type the teacher-saving test opens.
        picker().press(WhichButton.NEGATIVE)
        val create = shadowOf(activity).nextStartedActivity
        assertEquals(CommitActivity::class.java.name, create.component?.className)
        assertEquals(7, create.getIntExtra("entity_type", -1))
    }

    @Test
    fun subjectPickerListsColouredSubjectsReportsTheChosenOneAndAdds() {
        fun subject(id: String, name: String, color: Int) = Subject(id, "p", null, null, null, name, color, null, null, null)
        var chosen: String? = null
        val dialog = SubjectPicker.create(activity, listOf(subject("s1", "Maths", Color.RED), subject("s2", "Art", Color.BLUE)),
            "s1", createDialogBehavior(activity)) { chosen = it }.shown()
        // The custom view holds one row per subject in list order, followed by the add row. Index
        // 1 is therefore Art and index 2 is the add row.
        val rows = dialog.getCustomView() as ViewGroup
        val art = SubjectChooserItemBinding.bind(rows.getChildAt(1))
        assertEquals("Art", art.title.text.toString())
        assertEquals(Color.BLUE, (art.color.background as ColorDrawable).color)
        // Clicking a row reports that row's id, here s2 although s1 was preselected. The dialog is
        // closed once the looper idles.
        art.clickable.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("s2", chosen)
        assertFalse(dialog.isShowing)

        SubjectChooserAddBinding.bind(rows.getChildAt(2)).clickable.performClick()
        // The add row starts the create screen with entity_type 2, the type the subject screen
        // tests open.
        assertEquals(2, shadowOf(activity).nextStartedActivity.getIntExtra("entity_type", -1))
    }
}
