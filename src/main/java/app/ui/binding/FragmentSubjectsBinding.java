/*
 * Binds the Grades screen: the list, term spinner and empty state must exist, the header is looked
 * up without failing, and the remaining optional fields are fixed at null.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import zalbevik.android.gradehelper.R;

/**
 * Binds fragment_subjects_grades, the Grades section. Its one layout has no side container,
 * header background, content panel, card or gradient, so those fields stay null.
 */
public final class FragmentSubjectsBinding {
  @NonNull
  private final View rootView;

  @NonNull public final RecyclerView recyclerView;
  @NonNull public final Spinner spinnerTerm;
  @NonNull public final EmptyStateBinding emptyLayout;
  @Nullable public final View headerLayout;
  /**
   * These five are set to null and never reassigned, so any caller must treat them as absent.
   */
  @Nullable public final View subjectFragment = null;
  @Nullable public final View headerBackground = null;
  @Nullable public final View contentLayout = null;
  @Nullable public final MaterialCardView cardView = null;
  @Nullable public final View gradientView = null;

  private FragmentSubjectsBinding(@NonNull View rootView) {
    this.rootView = rootView;
    // CommitBinding is named with its package because this class lives in app.ui.binding and does
    // not import it.
    recyclerView = binding.CommitBinding.need(rootView, R.id.recycler_view);
    spinnerTerm = binding.CommitBinding.need(rootView, R.id.spinner_term);
    // The included empty layout gets its own binding, so its title, subtitle and image are
    // required inside that subtree too.
    emptyLayout = EmptyStateBinding.bind(binding.CommitBinding.need(rootView, R.id.empty_layout));
    // findChildViewById returns null instead of throwing, leaving headerLayout null when the
    // layout has no header_layout.
    headerLayout = ViewBindings.findChildViewById(rootView, R.id.header_layout);
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubjectsBinding bind(@NonNull View rootView) {
    return new FragmentSubjectsBinding(rootView);
  }

  @NonNull
  public static FragmentSubjectsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_subjects_grades, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
