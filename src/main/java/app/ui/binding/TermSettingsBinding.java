/*
 * Binds the activity_term_settings layout and gives typed access to a MaterialSwitch, an apply
 * button, the MaterialCardView that holds the switch, a RecyclerView and a Toolbar. The
 * one-argument inflate forwards to the three-argument form with a null parent and no attaching.
 * The three-argument inflate creates the tree and calls bind. bind resolves the five ids in a
 * fixed order and returns a holder only when all are found. Otherwise it throws a
 * NullPointerException naming the first absent id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import zalbevik.android.gradehelper.R;

public final class TermSettingsBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each field comes from an id that may be spelled differently: autoSwitch from autoSwitch,
   * applyButton from bt_apply, switchLayout from layout_switch, recyclerView from recyclerView and
   * toolbar from toolbar.
   */
  @NonNull
  public final MaterialSwitch autoSwitch;

  @NonNull
  public final AppCompatButton applyButton;

  /**
   * Typed as MaterialCardView, so a view of another type at layout_switch fails at the lookup's
   * assignment with ClassCastException rather than returning null.
   */
  @NonNull
  public final MaterialCardView switchLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final Toolbar toolbar;

  private TermSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialSwitch autoSwitch, @NonNull AppCompatButton applyButton,
      @NonNull MaterialCardView switchLayout, @NonNull RecyclerView recyclerView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.autoSwitch = autoSwitch;
    this.applyButton = applyButton;
    this.switchLayout = switchLayout;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TermSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is autoSwitch, bt_apply, layout_switch, recyclerView, toolbar. If, say,
    // autoSwitch and bt_apply resolve but layout_switch does not, id still holds layout_switch and
    // the exception names it, while recyclerView and toolbar are never searched.
    missingId: {
      id = R.id.autoSwitch;
      MaterialSwitch autoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoSwitch == null) {
        break missingId;
      }

      id = R.id.bt_apply;
      AppCompatButton applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.layout_switch;
      MaterialCardView switchLayout = ViewBindings.findChildViewById(rootView, id);
      if (switchLayout == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new TermSettingsBinding((ConstraintLayout) rootView, autoSwitch, applyButton,
          switchLayout, recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static TermSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TermSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached and then added on request. A non-null parent is required when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_term_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
