/*
 * Holds the views of the attendance editor: category, date and time rows, each with a text view
 * and an error view, plus a switch and a note field. inflate builds the layout and bind wraps its
 * root. The constructor looks up every field by id at once, so the binding is complete as soon as
 * it exists.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;

import zalbevik.android.gradehelper.R;

/** Binds fragment_commit_attendance, the attendance-record editor. */
public final class CommitBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View scrollDivider;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final View categoryRow;

  @NonNull
  public final TextView categoryText;

  @NonNull
  public final View categoryError;

  @NonNull
  public final View dateRow;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final View dateError;

  @NonNull
  public final View timeRow;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final View timeError;

  @NonNull
  public final MaterialSwitch checkedSwitch;

  @NonNull
  public final EditText noteEdit;

  private CommitBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    // The fully qualified name is needed because, inside this class, the simple name CommitBinding
    // means this class, not the one in package binding that supplies need.
    this.scrollDivider = binding.CommitBinding.need(rootView, R.id.scroll_divider);
    this.scrollView = binding.CommitBinding.need(rootView, R.id.scroll_view);
    this.categoryRow = binding.CommitBinding.need(rootView, R.id.category_row);
    this.categoryText = binding.CommitBinding.need(rootView, R.id.category_text);
    this.categoryError = binding.CommitBinding.need(rootView, R.id.category_error);
    this.dateRow = binding.CommitBinding.need(rootView, R.id.date_row);
    this.dateText = binding.CommitBinding.need(rootView, R.id.date_text);
    this.dateError = binding.CommitBinding.need(rootView, R.id.date_error);
    this.timeRow = binding.CommitBinding.need(rootView, R.id.time_row);
    this.timeText = binding.CommitBinding.need(rootView, R.id.time_text);
    this.timeError = binding.CommitBinding.need(rootView, R.id.time_error);
    this.checkedSwitch = binding.CommitBinding.need(rootView, R.id.checked_switch);
    this.noteEdit = binding.CommitBinding.need(rootView, R.id.note_edit);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommitBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the root is not a LinearLayout.
    return new CommitBinding((LinearLayout) rootView);
  }

  @NonNull
  public static CommitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the view afterwards lets the parent supply layout params while bind
    // still gets the layout root; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_commit_attendance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
