/*
 * Holds typed references to the views of the fragment_bottom_sheet_lesson_occurrence_custom_repeat
 * layout, so callers need not repeat id lookups. A caller either inflates the layout through
 * inflate, which then hands the new root to bind, or passes an already inflated root straight to
 * bind. bind resolves the views by id in a fixed order and wraps the content view in its own
 * IncludedContentBinding. It builds the holder only when every lookup succeeds, and otherwise
 * throws an exception that names the first id it could not find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;

public final class CustomRepeatBottomSheetBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton backButton;

  @NonNull
  public final IncludedContentBinding content;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView title;

  private CustomRepeatBottomSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton backButton, @NonNull IncludedContentBinding content,
      @NonNull NestedScrollView scrollView, @NonNull ConstraintLayout topBar,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.content = content;
    this.scrollView = scrollView;
    this.topBar = topBar;
    this.title = title;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomRepeatBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the first view not found. For
    // example, if btn_back resolves but content does not, the exception reports the resource name
    // of content. ViewBindings.findChildViewById searches only below rootView, so an id placed on
    // the root itself is never found.
    missingId: {
      id = R.id.btn_back;
      AppCompatImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.content;
      View content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }
      // The holder keeps only this wrapper and never the raw content view, so the content's
      // children are reached through binding_content.
      IncludedContentBinding binding_content = IncludedContentBinding.bind(content);

      id = R.id.scroll_view;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.top_bar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; a root of any other type
      // fails here with a ClassCastException.
      return new CustomRepeatBottomSheetBinding((ConstraintLayout) rootView, backButton,
          binding_content, scrollView, topBar, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static CustomRepeatBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToParent is false lets the inflater take layout params from
    // parent, and adding the view is left to the next step. When attachToParent is true, parent
    // must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_bottom_sheet_lesson_occurrence_custom_repeat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
