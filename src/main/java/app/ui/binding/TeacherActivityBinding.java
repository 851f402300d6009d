/*
 * Binds the activity_teacher layout, whose one required child is the FragmentContainerView
 * teacher_fragment. The one-argument inflate forwards to the three-argument form with no parent
 * and no attaching. Both paths end in bind, which resolves teacher_fragment and builds the holder
 * around the root cast to ConstraintLayout. If teacher_fragment is not found, bind throws a
 * NullPointerException that carries its resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

public final class TeacherActivityBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView teacherFragment;

  private TeacherActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView teacherFragment) {
    this.rootView = rootView;
    this.teacherFragment = teacherFragment;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TeacherActivityBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This is the only lookup, so a break here always reports teacher_fragment.
      id = R.id.teacher_fragment;
      FragmentContainerView teacherFragment = ViewBindings.findChildViewById(rootView, id);
      if (teacherFragment == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here.
      return new TeacherActivityBinding((ConstraintLayout) rootView, teacherFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static TeacherActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TeacherActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled after inflating, so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.activity_teacher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
