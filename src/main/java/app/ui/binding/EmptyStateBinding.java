package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

/** Binds layout_empty_state, which a list shows while it has nothing. */
public final class EmptyStateBinding {
  @NonNull
  private final View rootView;

  @NonNull public final TextView title;
  @NonNull public final TextView subtitle;
  @NonNull public final ImageView image;

  private EmptyStateBinding(@NonNull View rootView, @NonNull View[] v) {
    this.rootView = rootView;
    title = (TextView) v[0];
    subtitle = (TextView) v[1];
    image = (ImageView) v[2];
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  /** The views with these ids under rootView; throws a NullPointerException naming a missing one. */
  @NonNull
  public static View[] find(@NonNull View rootView, int... ids) {
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    return views;
  }

  @NonNull
  public static EmptyStateBinding bind(@NonNull View rootView) {
    return new EmptyStateBinding(rootView, find(rootView, R.id.title, R.id.subtitle, R.id.image));
  }
}
