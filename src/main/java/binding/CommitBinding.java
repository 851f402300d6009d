/*
 * Binds the commit sheet's root frame, its card and the included content bar, and provides need,
 * the failing view lookup the other bindings here share.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

/** Binds sheet_commit: the card holding fragment_container_view, and the included bars. */
public final class CommitBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout cardBackground;

  @NonNull
  public final CommitContentBinding layoutContent;

  private CommitBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    this.cardBackground = need(rootView, R.id.card_background);
    // The included bar is bound through its own class, so its toolbar and buttons must exist
    // inside layout_content or construction fails.
    this.layoutContent = CommitContentBinding.bind(need(rootView, R.id.layout_content));
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /** The view [id] below [root]; a missing one fails with the name of its ID. */
  public static <T extends View> T need(@NonNull View root, int id) {
    // findChildViewById searches the root's descendants, not the root itself; T is inferred from
    // the receiving field, so a wrong view type throws ClassCastException at the caller.
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      // The message carries the full resource name, such as package:id/btn_commit, instead of a
      // bare number.
      String missingId = root.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return view;
  }

  @NonNull
  public static CommitBinding bind(@NonNull View rootView) {
    return new CommitBinding((FrameLayout) rootView);
  }

  @NonNull
  public static CommitBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout_ attributes have nothing to resolve against, and the view
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.sheet_commit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
