package zalbevik.android.gradehelper.presentation.commit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.asFlow
import androidx.lifecycle.lifecycleScope
import databinding.FragmentCommitSubjectBinding
import viewmodel.CommitSubjectViewModel
import viewmodel.CommitSubjectViewModelFactory
import app.sheets.TeacherPickerSheet
import app.sheets.TermPickerSheet
import extensions.createDialogBehavior
import extensions.setPaddingBottom
import extensions.setPaddingLeft
import extensions.setPaddingRight
import zalbevik.android.gradehelper.R
import zalbevik.android.gradehelper.realm.Subject
import zalbevik.android.gradehelper.realm.Teacher
import zalbevik.android.gradehelper.realm.Term
import zalbevik.android.gradehelper.utilities.MyApplication
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import utils.hideKeyboard

class CommitSubjectFragment : BaseCommitFragment() {

    private var binding: FragmentCommitSubjectBinding? = null
    private val requireBinding get() = binding!!
    private val viewModel: CommitSubjectViewModel by viewModels {
        createViewModelFactory()
    }

    private fun createViewModelFactory(): CommitSubjectViewModelFactory {
        return CommitSubjectViewModelFactory(
            requireActivity().application,
            (activity?.application as MyApplication).plannerRepository,
            (activity?.application as MyApplication).subjectRepository,
            (activity?.application as MyApplication).termRepository,
            (activity?.application as MyApplication).teacherRepository
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            it.getString("entity_id")?.let{ id -> viewModel.setEntityId(id) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentCommitSubjectBinding.inflate(inflater, container, false)
        val root: ConstraintLayout = requireBinding.root

        requireBinding.teacherField.setOnClickListener { showTeacherPicker() }
        requireBinding.colorField.setOnClickListener { showColorPicker(viewModel.color.value) }
        requireBinding.termField.setOnClickListener { showTermPicker() }

        //Divider
        requireBinding.dividerView.visibility = View.GONE
        requireBinding.scrollView.setOnScrollChangeListener { v: NestedScrollView?, _, scrollY, _, _ ->
            updateDividerVisibility(v, scrollY)
        }

        //Save action listener
        activity?.supportFragmentManager?.setFragmentResultListener("action_key", viewLifecycleOwner) { _, bundle ->
            val closeActivity = bundle.getBoolean("close_activity", true)
            when (bundle.getInt("action")) {
                0 -> {
                    hideKeyboard()
                    lifecycleScope.launch { performSave(0, closeActivity) }
                }
                1 -> {
                    hideKeyboard()
                    lifecycleScope.launch { performSave(1, closeActivity) }
                }
            }
        }

        //Color selection listener
        activity?.supportFragmentManager?.setFragmentResultListener("color_key", viewLifecycleOwner) { _, bundle ->
            viewModel.setColor(bundle.getInt("color"))
        }

        //Insets
        val paddingLeft = requireBinding.scrollView.paddingLeft
        val paddingRight = requireBinding.scrollView.paddingRight
        val paddingBottom = requireBinding.scrollView.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(requireBinding.scrollView) { v, insets ->
            applyInsetsPadding(paddingLeft, paddingRight, paddingBottom, v, insets)
        }

        observeViewModel()

        return root
    }

    private fun applyInsetsPadding(
        paddingLeft: Int,
        paddingRight: Int,
        paddingBottom: Int,
        scrollView: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        val leftInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
        val rightInset = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right
        scrollView.setPaddingLeft(paddingLeft + leftInset)
        scrollView.setPaddingRight(paddingRight + rightInset)
        scrollView.setPaddingBottom(paddingBottom + bottomInset)
        return insets
    }

    private suspend fun performSave(action: Int, closeActivity: Boolean) {
        var errorMessage = validateRequiredFields(action)
        if (errorMessage.isNotEmpty()){
            Toast.makeText(activity, errorMessage[0], Toast.LENGTH_SHORT)
                .show()
            return
        }

        val id = UUID.randomUUID().toString()
        val name = requireBinding.nameField.text.toString()
        val color = viewModel.color.value
            ?: ContextCompat.getColor(requireContext(), R.color.amber)
        val subtitle = requireBinding.subtitleField.text.toString()
        val description = requireBinding.descriptionField.text.toString()
        val date = LocalDateTime.now()

        val subject = Subject(id, null, null, null, null, name, color, subtitle, description, date)

        val success = if (action == 1) {
            viewModel.update(subject)
        } else {
            viewModel.save(subject)
        }

        if (!success) {
            //Error
            Toast.makeText(context, R.string.general_diary_error, Toast.LENGTH_SHORT)
                .show()
            return
        }

        val parent = parentFragment
        if (parent is DialogFragment) {
            parent.dismiss()
        }

        if (!closeActivity) {
            return
        }

        activity?.finish()
    }

    private fun validateRequiredFields(action: Int): MutableList<String> {
        val name = requireBinding.nameField.text.toString()

        val errorMessages = mutableListOf<String>()
        if (name.isEmpty()){
            errorMessages.add(getString(R.string.error_fill_required_fields))
        }

        return errorMessages
    }

    private fun updateDividerVisibility(v: NestedScrollView?, scrollY: Int) {
        if (scrollY > 0 && (binding?.dividerView?.visibility != View.VISIBLE)) {
            binding?.dividerView?.visibility = View.VISIBLE
        } else if (scrollY == 0 && (binding?.dividerView?.visibility != View.GONE)) {
            binding?.dividerView?.visibility = View.GONE
        }
    }

    private fun showTeacherPicker() {
        lifecycleScope.launch {
            val behavior = createDialogBehavior(activity)
            val context = requireContext()
            // A bottom sheet behavior is not reused; a fresh one is created for each picker
            val pickerBehavior = if (behavior is BottomSheet) BottomSheet() else behavior
            val allTeachers = viewModel.allTeachers.asFlow().first() ?: emptyList()
            val selectedTeachers = viewModel.teachers.value ?: emptyList()
            TeacherPickerSheet.createTeacherPicker(context, allTeachers, selectedTeachers, pickerBehavior) { teachers ->
                viewModel.setTeachers(teachers)
            }.show()
        }
    }

    private fun showTermPicker() {
        lifecycleScope.launch {
            val context = requireContext()
            val behavior = createDialogBehavior(activity)
            val allTerms = viewModel.allTerms.asFlow().first() ?: mutableListOf()
            val selectedTerms = viewModel.terms.value ?: mutableListOf()
            TermPickerSheet.createTermPicker(context, behavior, allTerms, selectedTerms) { terms ->
                viewModel.setTerms(terms)
            }.show()
        }
    }

    private fun observeViewModel() {
        viewModel.subject.observe(viewLifecycleOwner, Observer(::bindSubject))
        viewModel.color.observe(viewLifecycleOwner, Observer(::bindColor))
        viewModel.subtitle.observe(viewLifecycleOwner, Observer(::bindSubtitle))
        viewModel.description.observe(viewLifecycleOwner, Observer(::bindDescription))
        viewModel.terms.observe(viewLifecycleOwner, Observer(::bindTerms))
        viewModel.teachers.observe(viewLifecycleOwner, Observer(::bindTeachers))
    }

    private fun bindSubject(subject: Subject) {
        if (requireBinding.nameField.text.isEmpty()) {
            requireBinding.nameField.setText(subject.name)
        }
        if (requireBinding.descriptionField.text.isEmpty()) {
            requireBinding.descriptionField.setText(subject.description)
        }
    }

    private fun bindColor(color: Int?) {
        requireBinding.colorIcon.setColorFilter(color!!)
    }

    private fun bindDescription(description: String) {
        requireBinding.descriptionField.setText(description)
    }

    private fun bindSubtitle(subtitle: String) {
        requireBinding.subtitleField.setText(subtitle)
    }

    private fun bindTerms(terms: List<Term>) {
        var termList = StringBuilder()
        for (index in terms.indices) {
            if (termList.isNotEmpty()) {
                termList.append(", ")
            }
            termList.append(terms[index].getDisplayName(requireContext(), MyApplication.getLocale(requireContext())))
        }
        requireBinding.termsView.text = termList.toString()
    }

    private fun bindTeachers(teachers: List<Teacher>) {
        var teacherList = StringBuilder()
        for (index in teachers.indices) {
            if (teacherList.isNotEmpty()) {
                teacherList.append(", ")
            }
            teacherList.append(teachers[index].name)
        }
        requireBinding.teachersView.text = teacherList.toString()
    }
}
