/*
 * Holds typed references to the fragment_timetable_week_pager layout: seven day-of-month and seven
 * day-of-week TextViews, a MyScrollView, a TimetableLayout and two LinearLayoutCompat bars.
 * inflate creates the tree and calls bind. bind resolves all eighteen child views in a fixed order
 * and builds the holder around the root cast to ConstraintLayout. The first view it cannot find
 * stops the lookups and is reported by resource name in a NullPointerException, so a returned
 * holder has every field set. The numbered fields run from 1 to 7 in parallel, so index n in one
 * series pairs with index n in the other.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import zalbevik.android.gradehelper.R;
import zalbevik.android.gradehelper.graphics.MyScrollView;
import zalbevik.android.gradehelper.presentation.timetable.layout.TimetableLayout;

public final class TimetableWeekPagerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The number in each dayOfMonth field matches the number in its id. For example, dayOfMonth3
   * comes from R.id.dayOfMonth3, so the ids and fields share their spelling.
   */
  @NonNull
  public final TextView dayOfMonth1;

  @NonNull
  public final TextView dayOfMonth2;

  @NonNull
  public final TextView dayOfMonth3;

  @NonNull
  public final TextView dayOfMonth4;

  @NonNull
  public final TextView dayOfMonth5;

  @NonNull
  public final TextView dayOfMonth6;

  @NonNull
  public final TextView dayOfMonth7;

  /**
   * The week-day ids use underscores, unlike the dayOfMonth ids; for example, dayOfWeek1 comes
   * from R.id.day_of_week_1. A search for the field name will not find the id.
   */
  @NonNull
  public final TextView dayOfWeek1;

  @NonNull
  public final TextView dayOfWeek2;

  @NonNull
  public final TextView dayOfWeek3;

  @NonNull
  public final TextView dayOfWeek4;

  @NonNull
  public final TextView dayOfWeek5;

  @NonNull
  public final TextView dayOfWeek6;

  @NonNull
  public final TextView dayOfWeek7;

  /**
   * Typed as MyScrollView and bound from R.id.scroll_view. Because the lookup result is assigned
   * to this type, a view of another type at that id throws ClassCastException instead of breaking
   * out.
   */
  @NonNull
  public final MyScrollView scrollView;

  /**
   * Bound from R.id.timetable_layout; the same type rule as for scrollView applies to its
   * assignment.
   */
  @NonNull
  public final TimetableLayout timetableLayout;

  /**
   * topBar comes from top_bar and topBarDays from top_bar_days; both must be LinearLayoutCompat.
   */
  @NonNull
  public final LinearLayoutCompat topBar;

  @NonNull
  public final LinearLayoutCompat topBarDays;

  /**
   * Parameters follow the order in which bind looks the views up. Swapping two TextView arguments
   * of the same type still compiles but wires a label to the wrong column.
   */
  private TimetableWeekPagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView dayOfMonth1, @NonNull TextView dayOfMonth2, @NonNull TextView dayOfMonth3,
      @NonNull TextView dayOfMonth4, @NonNull TextView dayOfMonth5, @NonNull TextView dayOfMonth6,
      @NonNull TextView dayOfMonth7, @NonNull TextView dayOfWeek1, @NonNull TextView dayOfWeek2,
      @NonNull TextView dayOfWeek3, @NonNull TextView dayOfWeek4, @NonNull TextView dayOfWeek5,
      @NonNull TextView dayOfWeek6, @NonNull TextView dayOfWeek7,
      @NonNull MyScrollView scrollView, @NonNull TimetableLayout timetableLayout,
      @NonNull LinearLayoutCompat topBar, @NonNull LinearLayoutCompat topBarDays) {
    this.rootView = rootView;
    this.dayOfMonth1 = dayOfMonth1;
    this.dayOfMonth2 = dayOfMonth2;
    this.dayOfMonth3 = dayOfMonth3;
    this.dayOfMonth4 = dayOfMonth4;
    this.dayOfMonth5 = dayOfMonth5;
    this.dayOfMonth6 = dayOfMonth6;
    this.dayOfMonth7 = dayOfMonth7;
    this.dayOfWeek1 = dayOfWeek1;
    this.dayOfWeek2 = dayOfWeek2;
    this.dayOfWeek3 = dayOfWeek3;
    this.dayOfWeek4 = dayOfWeek4;
    this.dayOfWeek5 = dayOfWeek5;
    this.dayOfWeek6 = dayOfWeek6;
    this.dayOfWeek7 = dayOfWeek7;
    this.scrollView = scrollView;
    this.timetableLayout = timetableLayout;
    this.topBar = topBar;
    this.topBarDays = topBarDays;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimetableWeekPagerBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run month cells 1 to 7, then week days 1 to 7, then scroll_view,
    // timetable_layout, top_bar and top_bar_days. The first null breaks out with id still set. For
    // example, if all seven month cells resolve but day_of_week_1 does not, the exception names
    // day_of_week_1 and the remaining ten ids are never searched.
    missingId: {
      id = R.id.dayOfMonth1;
      TextView dayOfMonth1 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth1 == null) {
        break missingId;
      }

      id = R.id.dayOfMonth2;
      TextView dayOfMonth2 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth2 == null) {
        break missingId;
      }

      id = R.id.dayOfMonth3;
      TextView dayOfMonth3 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth3 == null) {
        break missingId;
      }

      id = R.id.dayOfMonth4;
      TextView dayOfMonth4 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth4 == null) {
        break missingId;
      }

      id = R.id.dayOfMonth5;
      TextView dayOfMonth5 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth5 == null) {
        break missingId;
      }

      id = R.id.dayOfMonth6;
      TextView dayOfMonth6 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth6 == null) {
        break missingId;
      }

      id = R.id.dayOfMonth7;
      TextView dayOfMonth7 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth7 == null) {
        break missingId;
      }

      id = R.id.day_of_week_1;
      TextView dayOfWeek1 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek1 == null) {
        break missingId;
      }

      id = R.id.day_of_week_2;
      TextView dayOfWeek2 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek2 == null) {
        break missingId;
      }

      id = R.id.day_of_week_3;
      TextView dayOfWeek3 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek3 == null) {
        break missingId;
      }

      id = R.id.day_of_week_4;
      TextView dayOfWeek4 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek4 == null) {
        break missingId;
      }

      id = R.id.day_of_week_5;
      TextView dayOfWeek5 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek5 == null) {
        break missingId;
      }

      id = R.id.day_of_week_6;
      TextView dayOfWeek6 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek6 == null) {
        break missingId;
      }

      id = R.id.day_of_week_7;
      TextView dayOfWeek7 = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek7 == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      MyScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.timetable_layout;
      TimetableLayout timetableLayout = ViewBindings.findChildViewById(rootView, id);
      if (timetableLayout == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayoutCompat topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.top_bar_days;
      LinearLayoutCompat topBarDays = ViewBindings.findChildViewById(rootView, id);
      if (topBarDays == null) {
        break missingId;
      }

      // Argument order must match the constructor exactly, months 1 to 7 before week days 1 to 7.
      // The cast requires a ConstraintLayout root, or it throws ClassCastException.
      return new TimetableWeekPagerBinding((ConstraintLayout) rootView, dayOfMonth1, dayOfMonth2,
          dayOfMonth3, dayOfMonth4, dayOfMonth5, dayOfMonth6, dayOfMonth7, dayOfWeek1, dayOfWeek2,
          dayOfWeek3, dayOfWeek4, dayOfWeek5, dayOfWeek6, dayOfWeek7, scrollView, timetableLayout,
          topBar, topBarDays);
    }
    // Reached only through a break, so id always holds a real lookup id whose resource name can be
    // resolved for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static TimetableWeekPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params but not attached, so bind sees the pager's own root.
    // Attaching then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_timetable_week_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
