/*
 * Looks up the twelve views of the grade sheet in one loop and passes them to the constructor as
 * an array whose slots map one-to-one to the fields.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

/** Binds grade_detail, the sheet of one grade. */
public final class GradeDetailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull public final View btnEdit;
  @NonNull public final View btnDelete;
  @NonNull public final TextView tvSubject;
  @NonNull public final TextView tvGrade;
  @NonNull public final TextView tvType;
  @NonNull public final TextView tvDate;
  @NonNull public final TextView tvTerm;
  @NonNull public final TextView tvPercentage;
  @NonNull public final TextView tvNote;
  @NonNull public final View layoutType;
  @NonNull public final View layoutTerm;
  @NonNull public final View layoutNote;

  /**
   * v must follow the order of ids in bind: slot 3 is R.id.tv_grade, so it becomes tvGrade; slots
   * 2 to 8 are cast to TextView and throw ClassCastException if another view type sits there.
   */
  private GradeDetailBinding(@NonNull LinearLayout rootView, @NonNull View[] v) {
    this.rootView = rootView;
    btnEdit = v[0];
    btnDelete = v[1];
    tvSubject = (TextView) v[2];
    tvGrade = (TextView) v[3];
    tvType = (TextView) v[4];
    tvDate = (TextView) v[5];
    tvTerm = (TextView) v[6];
    tvPercentage = (TextView) v[7];
    tvNote = (TextView) v[8];
    layoutType = v[9];
    layoutTerm = v[10];
    layoutNote = v[11];
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GradeDetailBinding bind(@NonNull View rootView) {
    // Adding or moving an ID here means moving the matching index in the constructor as well.
    int[] ids = {R.id.btn_edit, R.id.btn_delete, R.id.tv_subject, R.id.tv_grade, R.id.tv_type,
        R.id.tv_date, R.id.tv_term, R.id.tv_percentage, R.id.tv_note, R.id.layout_type,
        R.id.layout_term, R.id.layout_note};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        // The first missing ID stops the loop and is reported by its full resource name, in the
        // form package:id/tv_note.
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // The root must be a LinearLayout; any other type fails this cast.
    return new GradeDetailBinding((LinearLayout) rootView, views);
  }

  @NonNull
  public static GradeDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.grade_detail, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, because the view is added to it by hand.
      parent.addView(root);
    }
    return bind(root);
  }
}
