/*
 * Binds the Subjects screen: list, spinner and empty state are required, while header and detail
 * container are looked up without failing.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import app.ui.binding.EmptyStateBinding;
import com.google.android.material.card.MaterialCardView;

import zalbevik.android.gradehelper.R;

/**
 * Binds fragment_subjects, the Subjects section. Only the wide layout (sw600dp) has the detail
 * container; no layout has the rounded container, card or gradient, so those fields stay null.
 */
public final class FragmentSubjectsBinding {
  @NonNull
  private final View rootView;

  @NonNull public final RecyclerView recyclerView;
  @NonNull public final Spinner spinner;
  @NonNull public final EmptyStateBinding emptyState;
  @Nullable public final View headerLayout;
  @Nullable public final View detailContainer;
  /**
   * Always null here, so code reading these must handle their absence on every layout.
   */
  @Nullable public final View roundedContainer = null;
  @Nullable public final MaterialCardView card = null;
  @Nullable public final View gradientView = null;

  private FragmentSubjectsBinding(@NonNull View rootView) {
    this.rootView = rootView;
    recyclerView = CommitBinding.need(rootView, R.id.recycler_view);
    spinner = CommitBinding.need(rootView, R.id.spinner);
    // The empty state is bound through EmptyStateBinding, which in turn requires its title,
    // subtitle and image.
    emptyState = EmptyStateBinding.bind(CommitBinding.need(rootView, R.id.empty_state));
    headerLayout = ViewBindings.findChildViewById(rootView, R.id.header_layout);
    // findChildViewById returns null rather than throwing, so a layout without detail_container or
    // header_layout leaves that field null and callers must check it.
    detailContainer = ViewBindings.findChildViewById(rootView, R.id.detail_container);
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
    View root = inflater.inflate(R.layout.fragment_subjects, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent, since the view is added here rather than by
      // the inflater.
      parent.addView(root);
    }
    return bind(root);
  }
}
