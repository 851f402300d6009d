/*
 * Inflates fragment_norta_ria and keeps its FrameLayout root together with the background frame
 * and the ComposeView, both required.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;

import zalbevik.android.gradehelper.R;

/** Binds fragment_norta_ria: the sheet's card (background) holding its Compose content. */
public final class FragmentNortaRiaBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout background;

  @NonNull
  public final ComposeView composeView;

  private FragmentNortaRiaBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    // Unlike CommitBinding.need, findViewById also matches the root itself, and a missing view
    // fails with a fixed message rather than the resource name.
    this.background = Objects.requireNonNull(rootView.findViewById(R.id.background), "Missing required view with ID: background");
    this.composeView = Objects.requireNonNull(rootView.findViewById(R.id.compose_view), "Missing required view with ID: compose_view");
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNortaRiaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root take layout params from parent without
    // being attached; attaching happens by hand, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_norta_ria, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentNortaRiaBinding((FrameLayout) root);
  }
}
