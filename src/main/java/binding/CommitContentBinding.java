/*
 * Collects the six required views of the included content frame so CommitBinding can expose them
 * as one field; each is searched below this frame only.
 */
package binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.material.appbar.MaterialToolbar;

import zalbevik.android.gradehelper.R;

/** Binds commit_content, the sheet's toolbar with its commit button and the bottom action bar. */
public final class CommitContentBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final Button btnCommit;

  @NonNull
  public final LinearLayout bottomAppBar;

  @NonNull
  public final ImageButton btnDelete;

  @NonNull
  public final ImageButton btnArchive;

  @NonNull
  public final ImageButton btnShare;

  /**
   * Any missing ID throws from need with its resource name, so a broken commit_content already
   * fails while the enclosing CommitBinding is built.
   */
  private CommitContentBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    this.toolbar = CommitBinding.need(rootView, R.id.toolbar);
    this.btnCommit = CommitBinding.need(rootView, R.id.btn_commit);
    this.bottomAppBar = CommitBinding.need(rootView, R.id.bottom_app_bar);
    this.btnDelete = CommitBinding.need(rootView, R.id.btn_delete);
    this.btnArchive = CommitBinding.need(rootView, R.id.btn_archive);
    this.btnShare = CommitBinding.need(rootView, R.id.btn_share);
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommitContentBinding bind(@NonNull View rootView) {
    // The root must be a FrameLayout; nothing is checked before this cast.
    return new CommitContentBinding((FrameLayout) rootView);
  }
}
