/*
 * Wraps the lr_subject_chooser_add layout and exposes its icon, its clickable RelativeLayout and
 * its divider. bind looks up ivIcon, vClickable and vDivider below the root. If all three are
 * present, it builds the holder around the root cast to LinearLayout; otherwise it throws a
 * NullPointerException naming the first id it could not find. inflate creates the view tree and
 * delegates to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

public final class SubjectChooserAddBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView icon;

  /**
   * Field names differ from the layout ids: icon comes from ivIcon, clickable from vClickable and
   * divider from vDivider. Searching the layout by field name will not find them.
   */
  @NonNull
  public final RelativeLayout clickable;

  @NonNull
  public final View divider;

  private SubjectChooserAddBinding(@NonNull LinearLayout rootView, @NonNull ImageView icon,
      @NonNull RelativeLayout clickable, @NonNull View divider) {
    this.rootView = rootView;
    this.icon = icon;
    this.clickable = clickable;
    this.divider = divider;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SubjectChooserAddBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so when a break exits this block, id holds exactly the view that
    // was not found, and getResourceName turns it into a readable name.
    missingId: {
      id = R.id.ivIcon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.vClickable;
      RelativeLayout clickable = ViewBindings.findChildViewById(rootView, id);
      if (clickable == null) {
        break missingId;
      }

      id = R.id.vDivider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new SubjectChooserAddBinding((LinearLayout) rootView, icon, clickable, divider);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static SubjectChooserAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is false, parent is used only for layout params. When it is true, parent
    // must be non-null for addView.
    View root = inflater.inflate(R.layout.lr_subject_chooser_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
