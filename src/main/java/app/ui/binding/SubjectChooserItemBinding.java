/*
 * Wraps the lr_subject_chooser layout, giving typed access to a menu ImageButton, a title
 * TextView, a clickable RelativeLayout and a plain View held as color. inflate creates the view
 * tree and calls bind. bind resolves btMore, tvTitle, vClickable and vColor in that order and
 * builds the holder around the root cast to FrameLayout. The first id it cannot find ends the
 * lookups and is reported by resource name in a NullPointerException.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

public final class SubjectChooserItemBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Bound from R.id.btMore. The other field names also differ from their ids: title from tvTitle,
   * clickable from vClickable and color from vColor.
   */
  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final TextView title;

  @NonNull
  public final RelativeLayout clickable;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View color;

  private SubjectChooserItemBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton menuButton, @NonNull TextView title,
      @NonNull RelativeLayout clickable, @NonNull View color) {
    this.rootView = rootView;
    this.menuButton = menuButton;
    this.title = title;
    this.clickable = clickable;
    this.color = color;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubjectChooserItemBinding bind(@NonNull View rootView) {
    int id;
    // The lookups share one id variable. After a break it names the first absent view; for
    // example, with btMore found but tvTitle absent, the message reports tvTitle.
    missingId: {
      id = R.id.btMore;
      ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.vClickable;
      RelativeLayout clickable = ViewBindings.findChildViewById(rootView, id);
      if (clickable == null) {
        break missingId;
      }

      id = R.id.vColor;
      View color = ViewBindings.findChildViewById(rootView, id);
      if (color == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new SubjectChooserItemBinding((FrameLayout) rootView, menuButton, title, clickable,
          color);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static SubjectChooserItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so that bind works on the new root. The later addView needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.lr_subject_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
