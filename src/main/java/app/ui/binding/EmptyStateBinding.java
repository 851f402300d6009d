/*
 * Holds the views of the empty state under a given root, so callers read title, subtitle and image
 * as fields instead of searching for them each time.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import binding.CommitBinding;
import zalbevik.android.gradehelper.R;

/** Binds layout_empty_state, which a list shows while it has nothing. */
public final class EmptyStateBinding {
  @NonNull
  private final View rootView;

  @NonNull public final TextView title;
  @NonNull public final TextView subtitle;
  @NonNull public final ImageView image;

  private EmptyStateBinding(@NonNull View rootView) {
    this.rootView = rootView;
    // Each lookup goes through CommitBinding.need, so a layout without title, subtitle or image
    // fails here, naming that ID's resource.
    title = CommitBinding.need(rootView, R.id.title);
    subtitle = CommitBinding.need(rootView, R.id.subtitle);
    image = CommitBinding.need(rootView, R.id.image);
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static EmptyStateBinding bind(@NonNull View rootView) {
    return new EmptyStateBinding(rootView);
  }
}
