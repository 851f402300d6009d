/*
 * Holds the views of the timetable settings screen: the name field, the buttons that open each
 * setting, the text views that show chosen values, five layout groups and two ComposeViews. Unlike
 * the other bindings here, it has no bind method. inflate builds the layout and passes its root
 * straight to the constructor, which resolves every field through binding.CommitBinding.need.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.core.widget.NestedScrollView;

import zalbevik.android.gradehelper.R;

/** Binds fragment_timetable_commit, the timetable settings. */
public final class TimetableCommitBinding {
  /**
   * The root is kept as a plain View, so no cast is made and any root type is accepted.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final ComposeView composeInfo, composeBottom;

  @NonNull
  public final EditText etName;

  @NonNull
  public final View btnName, btnNameClear, btnColor, colorPreview, btnStartDate, btnEndDate, btnNumberOfWeeks,
      btnStartWeek, btnNumberOfDays, btnStartDay, btnDays, btnNumberOfPeriods, btnWeekNames, btnSave;

  @NonNull
  public final View layoutShiftOnly, layoutPeriodOnly, layoutOther, layoutWeekOnly, layoutWeekNames;

  @NonNull
  public final TextView tvStartDate, tvEndDate, tvDate, tvNumberOfDays, tvNumberOfPeriods, tvCurrentWeek, tvSummary,
      tvDays;

  private TimetableCommitBinding(@NonNull View root) {
    rootView = root;
    // The full name is required, since the simple name CommitBinding would resolve to
    // databinding.CommitBinding in this package.
    scroll = binding.CommitBinding.need(root, R.id.scroll);
    composeInfo = binding.CommitBinding.need(root, R.id.compose_info);
    composeBottom = binding.CommitBinding.need(root, R.id.compose_bottom);
    etName = binding.CommitBinding.need(root, R.id.et_name);
    btnName = binding.CommitBinding.need(root, R.id.btn_name);
    btnNameClear = binding.CommitBinding.need(root, R.id.btn_name_clear);
    btnColor = binding.CommitBinding.need(root, R.id.btn_color);
    colorPreview = binding.CommitBinding.need(root, R.id.color_preview);
    btnStartDate = binding.CommitBinding.need(root, R.id.btn_start_date);
    btnEndDate = binding.CommitBinding.need(root, R.id.btn_end_date);
    btnNumberOfWeeks = binding.CommitBinding.need(root, R.id.btn_number_of_weeks);
    btnStartWeek = binding.CommitBinding.need(root, R.id.btn_start_week);
    btnNumberOfDays = binding.CommitBinding.need(root, R.id.btn_number_of_days);
    btnStartDay = binding.CommitBinding.need(root, R.id.btn_start_day);
    btnDays = binding.CommitBinding.need(root, R.id.btn_days);
    btnNumberOfPeriods = binding.CommitBinding.need(root, R.id.btn_number_of_periods);
    btnWeekNames = binding.CommitBinding.need(root, R.id.btn_week_names);
    btnSave = binding.CommitBinding.need(root, R.id.btn_save);
    layoutShiftOnly = binding.CommitBinding.need(root, R.id.layout_shift_only);
    layoutPeriodOnly = binding.CommitBinding.need(root, R.id.layout_period_only);
    layoutOther = binding.CommitBinding.need(root, R.id.layout_other);
    layoutWeekOnly = binding.CommitBinding.need(root, R.id.layout_week_only);
    layoutWeekNames = binding.CommitBinding.need(root, R.id.layout_week_names);
    tvStartDate = binding.CommitBinding.need(root, R.id.tv_start_date);
    tvEndDate = binding.CommitBinding.need(root, R.id.tv_end_date);
    tvDate = binding.CommitBinding.need(root, R.id.tv_date);
    tvNumberOfDays = binding.CommitBinding.need(root, R.id.tv_number_of_days);
    tvNumberOfPeriods = binding.CommitBinding.need(root, R.id.tv_number_of_periods);
    tvCurrentWeek = binding.CommitBinding.need(root, R.id.tv_current_week);
    tvSummary = binding.CommitBinding.need(root, R.id.tv_summary);
    tvDays = binding.CommitBinding.need(root, R.id.tv_days);
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TimetableCommitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and added by hand, so the constructor receives the layout root, not the
    // parent; a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_timetable_commit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // With no bind method, a view inflated elsewhere cannot be wrapped; only this path builds the
    // binding.
    return new TimetableCommitBinding(root);
  }
}
