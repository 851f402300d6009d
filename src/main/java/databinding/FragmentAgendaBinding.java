/*
 * Holds the views of the agenda screen: the list, two pagers with page dots, the selection card,
 * header and fade views, and the nested empty-state layout. The constructor resolves every
 * non-null field through find, which fails with the missing id's name. So a built binding never
 * holds a null required view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;

import app.ui.binding.EmptyStateBinding;
import pager.DotsIndicator;
import zalbevik.android.gradehelper.R;

/**
 * Binds fragment_agenda. The single-pane layout has no detail pane and no top fade, so those two
 * fields are null.
 */
public final class FragmentAgendaBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView agendaList;

  @NonNull
  public final ViewPager2 weeksPager;

  @NonNull
  public final ViewPager2 boardPager;

  @NonNull
  public final DotsIndicator boardPagerDots;

  @NonNull
  public final MaterialCardView selectionCard;

  @NonNull
  public final TextView listTitle;

  @NonNull
  public final View shadowTop;

  @NonNull
  public final View bottomFade;

  @NonNull
  public final View headerArea;

  @NonNull
  public final EmptyStateBinding emptyState;

  @Nullable
  public final View detailPane;

  @Nullable
  public final View topFade;

  private FragmentAgendaBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    // find's type parameter is taken from the field it is assigned to, so a view of another class
    // fails here with ClassCastException.
    agendaList = find(rootView, R.id.agenda_list);
    weeksPager = find(rootView, R.id.weeks_pager);
    boardPager = find(rootView, R.id.board_pager);
    boardPagerDots = find(rootView, R.id.board_pager_dots);
    selectionCard = find(rootView, R.id.selection_card);
    listTitle = find(rootView, R.id.list_title);
    shadowTop = find(rootView, R.id.shadow_top);
    bottomFade = find(rootView, R.id.bottom_fade);
    headerArea = find(rootView, R.id.header_area);
    // The empty-state view is located in this layout first and only then wrapped by
    // EmptyStateBinding.
    emptyState = EmptyStateBinding.bind(find(rootView, R.id.empty_state));
    // Always null from this constructor; code using detailPane or topFade must handle null.
    detailPane = null;
    topFade = null;
  }

  /** Throws NullPointerException naming the id when the layout lacks a required view. */
  private static <T extends View> T find(View rootView, int id) {
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return view;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgendaBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the root is not a FrameLayout.
    return new FragmentAgendaBinding((FrameLayout) rootView);
  }

  @NonNull
  public static FragmentAgendaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind gets the layout root, not the parent; a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_agenda, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
