/*
 * Gives typed access to one row of the list_lesson_bottom_sheet_occurrence_item layout: a divider
 * view plus date and time text views. inflate builds the row and passes its root to bind. bind
 * resolves divider, txt_date and txt_time in that order and throws on the first one it cannot
 * find, so a holder that is returned never has a null field.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

public final class LessonOccurrenceItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView time;

  private LessonOccurrenceItemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull TextView date, @NonNull TextView time) {
    this.rootView = rootView;
    this.divider = divider;
    this.date = date;
    this.time = time;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LessonOccurrenceItemBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup. On a break it therefore holds the first unresolved id
    // in the order divider, txt_date, txt_time, and later ids are never searched.
    missingId: {
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.txt_date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.txt_time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // Casting rootView requires the row's root to be a ConstraintLayout; any other root type
      // throws ClassCastException.
      return new LessonOccurrenceItemBinding((ConstraintLayout) rootView, divider, date, time);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static LessonOccurrenceItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind always receives the row's own root and not the parent.
    // Attaching on request needs a non-null parent.
    View root = inflater.inflate(R.layout.list_lesson_bottom_sheet_occurrence_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
