package zalbevik.android.gradehelper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.color.MaterialColors
import solmetia.EventCommitBottomSheetDialogFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.CommitFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.CommitSubjectFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.TeacherCommitFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.AddMarkFragment
import zalbevik.android.gradehelper.presentation.commit.fragment.LessonCommitFragment

/**
 * Hosts the edit screen of the extra "entity_type" (its extras are the screen's arguments) and
 * talks to it through fragment results: save posts "action_key", back asks the screen to confirm.
 */
class CommitActivity : AppCompatActivity() {

    private val entityType: Int
        get() = intent.getIntExtra("entity_type", -1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = supportFragmentManager
        // A screen that wants to ask before closing replaces this listener with its own.
        fm.setFragmentResultListener(START_DISMISS, this) { _, _ -> fm.setFragmentResult(POSITIVE_DISMISS, Bundle()) }
        fm.setFragmentResultListener(POSITIVE_DISMISS, this) { _, _ -> finish() }
        onBackPressedDispatcher.addCallback(this) {
            // The event sheet (4, 5, 6) runs the confirmation itself on this key.
            fm.setFragmentResult(if (entityType in 4..6) "CommitActivity:ACTION_BACK_BUTTON_PRESSED" else START_DISMISS, Bundle())
        }
        // The event sheet (4, 5, 6) is a dialog of its own; the activity ends when it goes.
        fm.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
                if (f is EventCommitBottomSheetDialogFragment && !isChangingConfigurations) finish()
            }
        }, false)
        if (savedInstanceState == null) {
            val editor = createEditor(entityType) ?: return finish()
            // The timetable's pages are a navigation graph, which hands the extras to its first page.
            if (editor !is NavHostFragment) editor.arguments = intent.extras
            fm.commit { if (editor is DialogFragment) add(editor, null) else replace(android.R.id.content, editor) }
        }
    }

    /** The edit screen of [type]: 0 mark, 1 attendance, 2 subject, 3 lesson, 4-6 agenda event, 7 teacher, 8 timetable. */
    private fun createEditor(type: Int): Fragment? = when (type) {
        0 -> AddMarkFragment()
        1 -> CommitFragment()
        2 -> CommitSubjectFragment()
        3 -> LessonCommitFragment()
        4, 5, 6 -> EventCommitBottomSheetDialogFragment()
        7 -> TeacherCommitFragment()
        8 -> NavHostFragment.create(R.xml.timetable_commit, intent.extras)
        else -> null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_commit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != R.id.action_save) return super.onOptionsItemSelected(item)
        // 1 saves an existing entity (or the selected timetable), 0 a new one.
        val action = if (intent.hasExtra("entity_id") || entityType == 8) 1 else 0
        supportFragmentManager.setFragmentResult("action_key", bundleOf("action" to action, "close_activity" to true))
        return true
    }

    companion object {
        private const val START_DISMISS = "action_flow_start_dismiss_user_confirmation"
        private const val POSITIVE_DISMISS = "action_flow_positive_dismiss_user_confirmation"

        /** Background of a commit button: the primary colour, grey while disabled. */
        fun createCommitButtonSelector(context: Context): Drawable = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), rounded(context, Color.LTGRAY))
            addState(intArrayOf(), rounded(context, MaterialColors.getColor(context, R.attr.colorPrimary, Color.DKGRAY)))
        }

        private fun rounded(context: Context, color: Int) = GradientDrawable().apply {
            cornerRadius = 24 * context.resources.displayMetrics.density
            setColor(color)
        }
    }
}
