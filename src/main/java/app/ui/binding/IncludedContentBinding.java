/*
 * Wraps the root of included_content without looking up any child views, giving typed access to
 * that LinearLayout alone.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/** Binds included_content, the page included as content of the custom-repeat sheet. */
public final class IncludedContentBinding {
  @NonNull
  private final LinearLayout rootView;

  private IncludedContentBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludedContentBinding bind(@NonNull View rootView) {
    // A root of any other type fails here with ClassCastException.
    return new IncludedContentBinding((LinearLayout) rootView);
  }
}
