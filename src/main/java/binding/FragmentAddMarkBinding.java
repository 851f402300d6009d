/*
 * Inflates the mark editor and resolves twenty required views at once, all through
 * CommitBinding.need: a scroll view, seven clickable views or notes, five error views, three
 * inputs and four value labels.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import zalbevik.android.gradehelper.R;

/** Binds fragment_add_mark, the mark editor; btnSave is its subject row. */
public final class FragmentAddMarkBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final NestedScrollView scroll;

  /**
   * Typed as plain View, so callers can set listeners and visibility but get no widget-specific
   * API from these.
   */
  @NonNull
  public final View btnSave, btnDate, btnTerm, btnCategory, btnGradingSystem, btnInfo, weightingNote;

  /**
   * Each error view is required even while hidden, so a layout missing one fails in the
   * constructor rather than when that error would be shown.
   */
  @NonNull
  public final View errorGrade, errorSubject, errorDate, errorTerm, errorCategory;

  /**
   * need infers EditText from these fields, so a different widget under these IDs throws
   * ClassCastException during construction.
   */
  @NonNull
  public final EditText gradeInput, weightInput, noteInput;

  @NonNull
  public final TextView subjectText, dateText, termText, categoryText;

  private FragmentAddMarkBinding(@NonNull View root) {
    rootView = root;
    scroll = CommitBinding.need(root, R.id.scroll);
    btnSave = CommitBinding.need(root, R.id.btn_save);
    btnDate = CommitBinding.need(root, R.id.btn_date);
    btnTerm = CommitBinding.need(root, R.id.btn_term);
    btnCategory = CommitBinding.need(root, R.id.btn_category);
    btnGradingSystem = CommitBinding.need(root, R.id.btn_grading_system);
    btnInfo = CommitBinding.need(root, R.id.btn_info);
    weightingNote = CommitBinding.need(root, R.id.weighting_note);
    errorGrade = CommitBinding.need(root, R.id.error_grade);
    errorSubject = CommitBinding.need(root, R.id.error_subject);
    errorDate = CommitBinding.need(root, R.id.error_date);
    errorTerm = CommitBinding.need(root, R.id.error_term);
    errorCategory = CommitBinding.need(root, R.id.error_category);
    gradeInput = CommitBinding.need(root, R.id.grade_input);
    weightInput = CommitBinding.need(root, R.id.weight_input);
    noteInput = CommitBinding.need(root, R.id.note_input);
    subjectText = CommitBinding.need(root, R.id.subject_text);
    dateText = CommitBinding.need(root, R.id.date_text);
    termText = CommitBinding.need(root, R.id.term_text);
    categoryText = CommitBinding.need(root, R.id.category_text);
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_add_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // There is no bind; a binding comes only from inflate, which creates the views before looking
    // them up.
    return new FragmentAddMarkBinding(root);
  }
}
