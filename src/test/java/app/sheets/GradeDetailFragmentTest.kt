/*
 * Checks the grade detail bottom sheet against marks stored in the application's grade repository.
 * open() hands the sheet its mark through saveGrade before showing it, then idles so the view
 * exists. Tests read the bound texts and the grade badge, and follow the edit button to the commit
 * screen. They also run delete through its confirmation dialog. That either removes the stored
 * mark and closes the sheet, or leaves the sheet open with an error toast when the mark was never
 * stored.
 */
package app.sheets

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import model.Mark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.MainActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import zalbevik.android.gradehelper.utilities.gradehelper.GradingSystem
import java.time.LocalDate
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class GradeDetailFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Colour 0 and null optional fields; only the name appears on the sheet.
     */
    private val maths = Subject("s", "p", null, null, null, "Maths", 0, null, null, null)

    /**
     * Every mark is an oral mark out of 100 for Maths in the term First, on the same date. Only
     * id, value and note vary.
     */
    private fun mark(id: String, value: Double, note: String) = Mark(id, null, maths, Term(1, "p", "First", null, null),
        value, 100.0, Mark.Category.ORAL, note, LocalDate.of(2025, 3, 4), LocalDateTime.now())

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Opened as the grade lists open it.
    private fun open(mark: Mark) = GradeDetailFragment().apply { saveGrade(mark) }.also {
        // show commits the fragment transaction asynchronously, so the idle is needed before
        // requireView can find the view.
        it.show(activity.supportFragmentManager, null)
        idle()
    }

    private fun GradeDetailFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * Clicks delete and idles so the confirmation AlertDialog exists. It then confirms and idles
     * again so the delete and its outcome have been applied.
     */
    private fun GradeDetailFragment.confirmDelete() {
        requireView().findViewById<View>(R.id.btn_delete).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun showsAStoredMarkThenEditsAndDeletesIt() {
        val shown = mark("m1", 6.0, "Fractions")
        app.gradeRepository.addMark(shown)
        app.gradeRepository.addMark(mark("m2", 8.0, ""))
        val sheet = open(shown)

        // The grade shows without decimals, here 6, and the percentage line reads 70 % for it.
        assertEquals(listOf("Maths", "6", "Oral", "First", "70 %", "Fractions"),
            listOf(R.id.tv_subject, R.id.tv_grade, R.id.tv_type, R.id.tv_term, R.id.tv_percentage, R.id.tv_note).map { sheet.text(it) })
        assertTrue(sheet.text(R.id.tv_date).contains("2025"))
        val badge = sheet.requireView().findViewById<View>(R.id.tv_grade).background as GradientDrawable
        // The badge background is tinted with the TEN grading system's colour for a 6.
        assertEquals(GradingSystem.TEN.color(app, 6f), badge.color?.defaultColor)

        sheet.requireView().findViewById<View>(R.id.btn_edit).performClick()
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(CommitActivity::class.java.name, editor.component?.className)
        // Edit starts the commit screen with entity_type 0 and the mark's id, so the editor can
        // load that mark.
        assertEquals(listOf(0, "m1"), listOf(editor.getIntExtra("entity_type", -1), editor.getStringExtra("entity_id")))

        sheet.confirmDelete()
        // After confirming, m1 is no longer found and the sheet is no longer added to the
        // activity.
        assertNull(app.gradeRepository.find("m1"))
        assertFalse(sheet.isAdded)
    }

    @Test
    fun anEmptyNoteIsHiddenAndAFailedDeleteShowsAnError() {
        // A note of a single space counts as empty, so the note row is GONE. This mark is never
        // added to the repository.
        val sheet = open(mark("unsaved", 4.0, " "))
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.layout_note).visibility)

        // Deleting a mark that is not stored fails: the error toast appears and the sheet's dialog
        // stays open.
        sheet.confirmDelete()
        assertEquals(app.getString(R.string.message_error), ShadowToast.getTextOfLatestToast())
        assertTrue(sheet.requireDialog().isShowing)
    }
}
