/*
 * Inflates each listed view binding under the app theme in Robolectric. It relies on each inflate
 * throwing when a bound view is missing, and checks a few parent links the layouts must keep.
 */
package app.ui.binding

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import zalbevik.android.gradehelper.R

@RunWith(RobolectricTestRunner::class)
class BindingInflateTest {
    @Test
    fun everyBindingInflatesItsLayoutAndFindsEveryView() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_App)
        val inflater = LayoutInflater.from(context)
        val parent = FrameLayout(context)

        // Each inflate throws a NullPointerException if its layout lacks a view it binds.
        val repeat = CustomRepeatBottomSheetBinding.inflate(inflater, parent, true)
        // With attachToParent true, the inflated root becomes the parent's first child.
        assertSame(repeat.root, parent.getChildAt(0))
        // The included content must sit directly inside the scroll view.
        assertSame(repeat.scrollView, repeat.content.root.parent)
        LessonOccurrenceCommitBinding.inflate(inflater, null, false)
        LessonOccurrenceItemBinding.inflate(inflater, null, false)
        SubjectChooserAddBinding.inflate(inflater, null, false)
        SubjectChooserItemBinding.inflate(inflater, null, false)
        TeacherActivityBinding.inflate(inflater)
        TermSettingsBinding.inflate(inflater)
        val week = TimetableWeekPagerBinding.inflate(inflater, null, false)
        // The timetable layout must be the scroll view's direct child.
        assertSame(week.scrollView, week.timetableLayout.parent)
    }
}
