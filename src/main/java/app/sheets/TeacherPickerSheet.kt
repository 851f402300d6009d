/*
 * Shows a multi-choice dialog that lists teachers by name and pre-checks those in the caller's
 * selection, matching them by id. The checked Teacher objects are passed to the callback. The
 * negative button does not cancel: it starts CommitActivity with entity_type 7.
 */
package app.sheets

import android.content.Context
import android.content.Intent
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Teacher
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.DialogBehavior
import com.afollestad.materialdialogs.MaterialDialog

/**
 * Multi-select teacher picker.
 */
object TeacherPickerSheet {

    /**
     * Builds the picker. [selected] preseeds the dialog's checkboxes so the
     * picker reflects the caller's current set; [callback] receives the
     * teachers checked when Select is pressed.
     */
    fun createTeacherPicker(
        context: Context,
        teachers: List<Teacher>,
        selected: List<Teacher>?,
        behavior: DialogBehavior,
        callback: (Collection<Teacher>) -> Unit
    ): MaterialDialog {
        val teacherList = ArrayList(teachers)
        // Each selected teacher is matched by id rather than equality, and its position in
        // teacherList becomes an initial checkbox index. Teachers missing from the list give -1
        // and are dropped, and a null selection leaves nothing checked. Example: teachers [A, B,
        // C] with selected [C, X] gives indices [2].
        val checkedItems = selected?.map { teacher -> teacherList.indexOfFirst { it.id == teacher.id } }
            ?.filter { it != -1 }
            ?.toCollection(ArrayList()) ?: ArrayList()

        val dialog = MaterialDialog(context, behavior)
        with(dialog) {
            title(R.string.add_subject_select_teachers)
            positiveButton(R.string.label_select)

            negativeButton(R.string.label_create) {
                val intent = Intent(context, CommitActivity::class.java)
                intent.putExtra("entity_type", 7)
                context.startActivity(intent)
            }

            // The names are built in teacherList order, so each index in which maps straight back
            // to teacherList[it].
            listItemsMultiChoice(
                items = teacherList.map { it.name },
                initialSelection = checkedItems.toIntArray(),
                allowEmptySelection = true,
                selection = { _, which, _ ->
                    callback(which.map { teacherList[it] })
                }
            )

            cornerRadius(res = R.dimen.bottom_sheet_corner_radius)
        }

        return dialog
    }

}
