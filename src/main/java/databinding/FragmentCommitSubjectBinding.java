/*
 * Holds the views of the subject editor: the name, subtitle and description fields, the colour
 * field with its icon, the teacher and term fields with their text views, and the scroll view with
 * its divider. inflate builds the layout and bind wraps its root. The constructor resolves every
 * field through binding.CommitBinding.need before the binding is returned.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import zalbevik.android.gradehelper.R;

/** Binds fragment_commit_subject, the subject editor. */
public final class FragmentCommitSubjectBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View dividerView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final EditText nameField;

  @NonNull
  public final View colorField;

  @NonNull
  public final ImageView colorIcon;

  @NonNull
  public final View teacherField;

  @NonNull
  public final TextView teachersView;

  @NonNull
  public final View termField;

  @NonNull
  public final TextView termsView;

  @NonNull
  public final EditText subtitleField;

  @NonNull
  public final EditText descriptionField;

  private FragmentCommitSubjectBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
    // need is reached through the full name of the class in package binding; this package's
    // CommitBinding has no such method.
    this.dividerView = binding.CommitBinding.need(rootView, R.id.divider_view);
    this.scrollView = binding.CommitBinding.need(rootView, R.id.scroll_view);
    this.nameField = binding.CommitBinding.need(rootView, R.id.name_field);
    this.colorField = binding.CommitBinding.need(rootView, R.id.color_field);
    this.colorIcon = binding.CommitBinding.need(rootView, R.id.color_icon);
    this.teacherField = binding.CommitBinding.need(rootView, R.id.teacher_field);
    this.teachersView = binding.CommitBinding.need(rootView, R.id.teachers_view);
    this.termField = binding.CommitBinding.need(rootView, R.id.term_field);
    this.termsView = binding.CommitBinding.need(rootView, R.id.terms_view);
    this.subtitleField = binding.CommitBinding.need(rootView, R.id.subtitle_field);
    this.descriptionField = binding.CommitBinding.need(rootView, R.id.description_field);
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCommitSubjectBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the root is not a ConstraintLayout.
    return new FragmentCommitSubjectBinding((ConstraintLayout) rootView);
  }

  @NonNull
  public static FragmentCommitSubjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added afterwards, so bind gets the layout root and the parent's
    // layout params still apply; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_commit_subject, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
