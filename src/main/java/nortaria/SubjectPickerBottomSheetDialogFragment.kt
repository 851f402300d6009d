/*
 * Shows a full-screen bottom sheet for picking a subject. The list of subjects comes from a view
 * model scoped to the activity. Compose draws the UI inside a view-binding layout, showing the
 * current selection on top, then an add row and the subjects sorted by name. Tapping a subject
 * dismisses the sheet and sends its id back as a fragment result on the activity's fragment
 * manager. An options dialog on each row leads to details, commits or a delete confirmation that
 * goes back to the view model.
 */
package nortaria

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import zalbevik.android.gradehelper.CommitActivity
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.SubjectActivity
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.utilities.MyApplication
import dk.AddSubjectListItem
import dk.SubjectListItem
import theme.AppTheme
import ji.primaryTextColor
import ji.titleFontFamily
import ki.ItemShape
import lk.SectionTitle
import com.google.android.material.elevation.SurfaceColors
import dialogs.DialogFactory
import uj.SubjectPickerViewModel
import uj.SubjectPickerViewModelFactory
import app.ui.binding.FragmentNortaRiaBinding
import app.sheets.BaseBottomSheetFragment

/**
 * Passing isFullScreen = true to the base sheet is paired with the forced expanded state set in
 * onStart.
 */
class SubjectPickerBottomSheetDialogFragment : BaseBottomSheetFragment(isFullScreen = true) {

    companion object

    private var binding: FragmentNortaRiaBinding? = null

    /**
     * Scoped to the activity, so the same instance outlives this sheet. The factory lambda only
     * runs on first access, which needs the fragment to be attached to an activity.
     */
    private val viewModel by activityViewModels<SubjectPickerViewModel>(factoryProducer = { createViewModelFactory() })

    /**
     * Must be read inside composition because the getter reads LocalContext. It turns the Material
     * tonal surface level 1 into a Compose Color.
     */
    private val colorCardCompose: Color
        @Composable
        get() = Color(SurfaceColors.SURFACE_1.getColor(LocalContext.current))

    override fun onStart() {
        super.onStart()

        // Looks up the Material sheet container in the dialog's view tree. With skipCollapsed set,
        // dragging down goes straight from expanded to hidden with no peek state in between.
        dialog?.findViewById<View>(R.id.design_bottom_sheet)?.let {
            BottomSheetBehavior.from(it).apply {
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
            }
        }
    }

    /**
     * The binding is assigned before its root is returned, so the !! below cannot fail.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentNortaRiaBinding.inflate(inflater, container, false).apply {
            composeView.setContent {
                AppTheme {
                    MainView()
                }
            }

            // The margin from the layout is read once, before any insets arrive. Each later inset
            // pass then adds to this base and does not add to the previous result: with a base of
            // 16 and a status bar of 24, every pass gives 40, not 40, then 64.
            val topInset = (background.layoutParams as? MarginLayoutParams)?.topMargin ?: 0

            ViewCompat.setOnApplyWindowInsetsListener(background) { view, insets ->
                val statusBarInset = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars()
                ).top

                (view.layoutParams as? MarginLayoutParams)?.topMargin = topInset + statusBarInset

                // The insets are returned unconsumed, so child views still get them.
                insets
            }
        }

        return binding!!.root
    }

    @Composable
    fun MainView() {
        // With no initial value this is null until the LiveData emits, so the selected section
        // stays hidden at first.
        val selectedSubject by viewModel.selectedSubjectState.observeAsState()

        // The initial list from the view model is shown until the LiveData emits its first value.
        val subjects by viewModel.nonArchivedSubjectsState.observeAsState(viewModel.initialSubjects)

        // Uses plain String order, which is case-sensitive: "Zoo" sorts before "apple". The sort
        // runs again on each recomposition.
        val subjectsSorted = subjects.sortedWith(compareBy { it.name })

        Column(
            modifier = Modifier
                .fillMaxSize()
                .animateContentSize(animationSpec = tween(300))
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Bottom))
        ) {
            Text(
                text = stringResource(R.string.label_subject),
                color = primaryTextColor(),
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = titleFontFamily,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(
                        top = 40.dp,
                        bottom = 20.dp,
                    )
            )

            // The value is copied to a local so that it can be smart-cast. A delegated state
            // property cannot be smart-cast.
            val selectedSubjectNotNull = selectedSubject

            if (selectedSubjectNotNull != null) {
                Spacer(Modifier.padding(top = 8.dp))

                SectionTitle(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    text = stringResource(R.string.timetable_commit_subject_picker_dialog_selected_header),
                )

                SubjectListItem(
                    modifier = Modifier
                        .padding(horizontal = 24.dp),
                    subject = selectedSubjectNotNull,
                    color = colorCardCompose,
                    onClick = { sendSubjectSelectedResult(selectedSubjectNotNull) },
                    onOptionsClick = { showSubjectOptionsDialog(selectedSubjectNotNull) },
                    itemShape = ItemShape.Standalone,
                )

                Spacer(Modifier.height(32.dp))
            }

            // The list is not filtered, so the selected subject also shows up here a second time.
            SubjectList(subjects = subjectsSorted)

            Spacer(Modifier.height(32.dp))
        }
    }

    @Composable
    fun SubjectList(
        subjects: List<Subject>
    ) {
        // For 3 subjects the add row is Group, rows 0 and 1 are GroupMiddle and row 2 is
        // GroupBottom. With no subjects, the add row stands alone.
        val itemShape = if (subjects.isEmpty()) ItemShape.Standalone else ItemShape.Group

        AddSubjectListItem(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .padding(bottom = 2.dp),
            itemShape = itemShape,
            onClick = { openSubjectCommitsScreen() },
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .animateContentSize()
        ) {
            subjects.forEachIndexed { index, subject ->
                SubjectListItem(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 2.dp),
                    subject = subject,
                    color = colorCardCompose,
                    onClick = { sendSubjectSelectedResult(subject) },
                    onOptionsClick = { showSubjectOptionsDialog(subject) },
                    itemShape = itemShapeAt(index, subjects.size),
                )
            }
        }
    }

    // The last item closes the group, every other one sits in its middle
    private fun itemShapeAt(index: Int, count: Int): ItemShape =
        if (index == count - 1) ItemShape.GroupBottom else ItemShape.GroupMiddle

    /**
     * Passes only the entity type, with no entity id, unlike openSubjectCommits.
     */
    private fun openSubjectCommitsScreen() {
        val intent = Intent(context, CommitActivity::class.java)
        intent.putExtra("entity_type", 2)
        startActivity(intent)
    }

    private fun sendSubjectSelectedResult(subject: Subject) {
        // The sheet is dismissed before the result is posted. Listeners registered on the
        // activity's fragment manager under this key receive the Bundle with "subject_id".
        dismiss()
        activity?.supportFragmentManager?.setFragmentResult(
            "action_subject_selected",
            bundleOf("subject_id" to subject.id)
        )
    }

    private fun showSubjectOptionsDialog(subject: Subject) {
        // Each callback captures the subject of the row that was tapped, so the options always act
        // on that row.
        SubjectOptionsDialog.dialog(
            context = requireContext(),
            onDetailsClick = { openSubjectDetails(subject) },
            onCommitsClick = { openSubjectCommits(subject) },
            onDeleteClick = { confirmDeleteSubject(subject) },
            showDetails = true,
        ).show()
    }

    /**
     * Passes the subject's id under "key_subject" for SubjectActivity to read.
     */
    private fun openSubjectDetails(subject: Subject) {
        val intent = Intent(context, SubjectActivity::class.java)
        intent.putExtra("key_subject", subject.id)
        startActivity(intent)
    }

    private fun openSubjectCommits(subject: Subject) {
        val intent = Intent(context, CommitActivity::class.java)
        intent.putExtra("entity_type", 2)
        intent.putExtra("entity_id", subject.id)
        startActivity(intent)
    }

    /**
     * Deletion only runs from the positive button. Cancelling or dismissing the dialog leaves the
     * subject as it is.
     */
    private fun confirmDeleteSubject(subject: Subject) {
        DialogFactory.create(
            context = requireContext(),
            drawableRes = R.drawable.ic_delete_outline,
            titleRes = R.string.subjects_dialog_delete_subject,
            messageRes = R.string.subjects_dialog_delete_subject_details,
            positiveButtonTextRes = R.string.label_delete,
            onPositiveButtonClick = { deleteSubject(subject) },
            negativeButtonTextRes = R.string.label_cancel,
            cancelable = true
        ).show()
    }

    private fun deleteSubject(subject: Subject) {
        viewModel.deleteSubject(subject)
    }

    /**
     * Casts the application to MyApplication to get its subjectRepository, so this fragment needs
     * that application class.
     */
    private fun createViewModelFactory() =
        SubjectPickerViewModelFactory(
            application = requireActivity().application,
            subjectRepository = (activity?.application as MyApplication).subjectRepository,
        )

    /**
     * The coroutine waits until the fragment's own lifecycle, not its view lifecycle, is at least
     * STARTED before it passes the list to the view model. It is cancelled if the fragment is
     * destroyed first.
     */
    fun submitSubjects(state: List<Subject>) {
        lifecycleScope.launchWhenStarted {
            viewModel.submitSubjects(state)
        }
    }
}
