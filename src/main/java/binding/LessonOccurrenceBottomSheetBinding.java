/*
 * Inflates the lesson occurrence sheet and exposes its page container and floating button; both
 * are required, and a missing one fails naming its ID.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import zalbevik.android.gradehelper.R;

/** Binds fragment_lesson_occurrence_sheet: the sheet's page container and its add button. */
public final class LessonOccurrenceBottomSheetBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView content;

  @NonNull
  public final FloatingActionButton fab;

  private LessonOccurrenceBottomSheetBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
    // Typed as FragmentContainerView, so another view class under R.id.content fails the inferred
    // cast.
    this.content = CommitBinding.need(rootView, R.id.content);
    this.fab = CommitBinding.need(rootView, R.id.fab);
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LessonOccurrenceBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_lesson_occurrence_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Only inflate builds this binding, and the inflated root must be a ConstraintLayout or the
    // cast throws.
    return new LessonOccurrenceBottomSheetBinding((ConstraintLayout) root);
  }
}
