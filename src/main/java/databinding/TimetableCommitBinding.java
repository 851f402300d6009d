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
    scroll = CommitBinding.need(root, R.id.scroll);
    composeInfo = CommitBinding.need(root, R.id.compose_info);
    composeBottom = CommitBinding.need(root, R.id.compose_bottom);
    etName = CommitBinding.need(root, R.id.et_name);
    btnName = CommitBinding.need(root, R.id.btn_name);
    btnNameClear = CommitBinding.need(root, R.id.btn_name_clear);
    btnColor = CommitBinding.need(root, R.id.btn_color);
    colorPreview = CommitBinding.need(root, R.id.color_preview);
    btnStartDate = CommitBinding.need(root, R.id.btn_start_date);
    btnEndDate = CommitBinding.need(root, R.id.btn_end_date);
    btnNumberOfWeeks = CommitBinding.need(root, R.id.btn_number_of_weeks);
    btnStartWeek = CommitBinding.need(root, R.id.btn_start_week);
    btnNumberOfDays = CommitBinding.need(root, R.id.btn_number_of_days);
    btnStartDay = CommitBinding.need(root, R.id.btn_start_day);
    btnDays = CommitBinding.need(root, R.id.btn_days);
    btnNumberOfPeriods = CommitBinding.need(root, R.id.btn_number_of_periods);
    btnWeekNames = CommitBinding.need(root, R.id.btn_week_names);
    btnSave = CommitBinding.need(root, R.id.btn_save);
    layoutShiftOnly = CommitBinding.need(root, R.id.layout_shift_only);
    layoutPeriodOnly = CommitBinding.need(root, R.id.layout_period_only);
    layoutOther = CommitBinding.need(root, R.id.layout_other);
    layoutWeekOnly = CommitBinding.need(root, R.id.layout_week_only);
    layoutWeekNames = CommitBinding.need(root, R.id.layout_week_names);
    tvStartDate = CommitBinding.need(root, R.id.tv_start_date);
    tvEndDate = CommitBinding.need(root, R.id.tv_end_date);
    tvDate = CommitBinding.need(root, R.id.tv_date);
    tvNumberOfDays = CommitBinding.need(root, R.id.tv_number_of_days);
    tvNumberOfPeriods = CommitBinding.need(root, R.id.tv_number_of_periods);
    tvCurrentWeek = CommitBinding.need(root, R.id.tv_current_week);
    tvSummary = CommitBinding.need(root, R.id.tv_summary);
    tvDays = CommitBinding.need(root, R.id.tv_days);
  }

  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TimetableCommitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_timetable_commit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new TimetableCommitBinding(root);
  }
}
