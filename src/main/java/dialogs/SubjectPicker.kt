/*
 * Builds a subject-choice dialog whose rows are inflated into one vertical LinearLayout inside a
 * scrollable custom view. Each subject row closes the dialog before reporting its subject. The add
 * row closes it and opens CommitActivity instead of reporting a choice.
 */
package dialogs

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import app.ui.binding.SubjectChooserAddBinding
import app.ui.binding.SubjectChooserItemBinding
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject

object SubjectPicker {
    /** Lists [subjects] (the one of [selectedId] in bold) and an "add subject" row last. */
    fun create(
        context: Context,
        subjects: List<Subject>,
        selectedId: String?,
        behavior: DialogBehavior,
        onSelected: (String) -> Unit
    ): MaterialDialog {
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The dialog exists before the rows are built, so their click handlers can dismiss it.
        val dialog = MaterialDialog(context, behavior)
            .title(R.string.label_subject)
            .customView(view = rows, scrollable = true)
        val inflater = LayoutInflater.from(context)
        for (subject in subjects) {
            // Inflating with attach set to true adds each row to rows, in list order.
            SubjectChooserItemBinding.inflate(inflater, rows, true).apply {
                title.text = subject.name
                // Passing the current typeface keeps its family and only adds bold.
                if (subject.id == selectedId) title.setTypeface(title.typeface, Typeface.BOLD)
                color.setBackgroundColor(subject.color)
                // The row menu is hidden; rows here only select.
                menuButton.visibility = View.GONE
                clickable.setOnClickListener {
                    dialog.dismiss()
                    onSelected(subject.id)
                }
            }
        }
        SubjectChooserAddBinding.inflate(inflater, rows, true).clickable.setOnClickListener {
            dialog.dismiss()
            // Nothing reaches onSelected on this path.
            context.startActivity(Intent(context, CommitActivity::class.java).putExtra("entity_type", 2))
        }
        return dialog
    }
}
