/*
 * Holds typed references to the views of the activity_submissions_list layout: filter fields,
 * three cards, selection buttons and count texts, the submissions RecyclerView with its empty
 * view, a toolbar and bottom navigation. Both inflate methods end in bind, which resolves each
 * view by id and passes them all with the root to the private constructor. Four views are
 * optional: actvAgentFilter, tilAgentFilter, btnDeleteSelected and fabDownloadTeam. Their fields
 * may be null, while every other reference is guaranteed non-null once bind returns.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.ralrivo.karabayani.R;

public final class ActivitySubmissionsListBinding implements ViewBinding {
  /**
   * The view given to bind, narrowed to CoordinatorLayout; getRoot returns it with that type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Null when the bound tree has no view with this id, because bind stores the lookup result
   * unchecked; test it before use.
   */
  @Nullable
  public final AutoCompleteTextView actvAgentFilter;

  @NonNull
  public final AutoCompleteTextView actvFormFilter;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final ImageButton btnCancelSelection;

  /**
   * Nullable for the same reason: bind does not require this button.
   */
  @Nullable
  public final MaterialButton btnDeleteSelected;

  @NonNull
  public final MaterialButton btnSendSelected;

  @NonNull
  public final MaterialCardView cardFilter;

  @NonNull
  public final MaterialCardView cardSelectionActions;

  @NonNull
  public final MaterialCardView cardStats;

  @NonNull
  public final LinearLayout emptyView;

  /**
   * May be null; bind keeps whatever the lookup returned.
   */
  @Nullable
  public final ExtendedFloatingActionButton fabDownloadTeam;

  @NonNull
  public final RecyclerView recyclerViewSubmissions;

  /**
   * May be null, unlike tilFormFilter, which bind requires.
   */
  @Nullable
  public final TextInputLayout tilAgentFilter;

  @NonNull
  public final TextInputLayout tilFormFilter;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvDraftsCount;

  @NonNull
  public final TextView tvEmptySubtitle;

  @NonNull
  public final TextView tvEmptyTitle;

  @NonNull
  public final TextView tvPendingCount;

  @NonNull
  public final TextView tvSelectionCount;

  @NonNull
  public final TextView tvSyncedCount;

  @NonNull
  public final TextView tvTotalCount;

  /**
   * Only bind calls this, after every required reference has passed its null check; the four
   * nullable arguments arrive exactly as their lookups returned them.
   */
  private ActivitySubmissionsListBinding(@NonNull CoordinatorLayout rootView,
      @Nullable AutoCompleteTextView actvAgentFilter,
      @NonNull AutoCompleteTextView actvFormFilter,
      @NonNull BottomNavigationView bottomNavigation,
      @NonNull ImageButton btnCancelSelection, @Nullable MaterialButton btnDeleteSelected,
      @NonNull MaterialButton btnSendSelected, @NonNull MaterialCardView cardFilter,
      @NonNull MaterialCardView cardSelectionActions, @NonNull MaterialCardView cardStats,
      @NonNull LinearLayout emptyView, @Nullable ExtendedFloatingActionButton fabDownloadTeam,
      @NonNull RecyclerView recyclerViewSubmissions, @Nullable TextInputLayout tilAgentFilter,
      @NonNull TextInputLayout tilFormFilter, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvDraftsCount, @NonNull TextView tvEmptySubtitle,
      @NonNull TextView tvEmptyTitle, @NonNull TextView tvPendingCount,
      @NonNull TextView tvSelectionCount, @NonNull TextView tvSyncedCount,
      @NonNull TextView tvTotalCount) {
    this.rootView = rootView;
    this.actvAgentFilter = actvAgentFilter;
    this.actvFormFilter = actvFormFilter;
    this.bottomNavigation = bottomNavigation;
    this.btnCancelSelection = btnCancelSelection;
    this.btnDeleteSelected = btnDeleteSelected;
    this.btnSendSelected = btnSendSelected;
    this.cardFilter = cardFilter;
    this.cardSelectionActions = cardSelectionActions;
    this.cardStats = cardStats;
    this.emptyView = emptyView;
    this.fabDownloadTeam = fabDownloadTeam;
    this.recyclerViewSubmissions = recyclerViewSubmissions;
    this.tilAgentFilter = tilAgentFilter;
    this.tilFormFilter = tilFormFilter;
    this.toolbar = toolbar;
    this.tvDraftsCount = tvDraftsCount;
    this.tvEmptySubtitle = tvEmptySubtitle;
    this.tvEmptyTitle = tvEmptyTitle;
    this.tvPendingCount = tvPendingCount;
    this.tvSelectionCount = tvSelectionCount;
    this.tvSyncedCount = tvSyncedCount;
    this.tvTotalCount = tvTotalCount;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, leaving the root detached for the caller to place.
   */
  @NonNull
  public static ActivitySubmissionsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater but attach is always false there, so the parent only shapes
   * the root's layout params and the attach is a separate addView. With attachToParent true,
   * parent must not be null, or addView throws NullPointerException.
   */
  @NonNull
  public static ActivitySubmissionsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_submissions_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Walks the ids in a fixed order and leaves the labeled block at the first missing required
   * view. Optional lookups also assign id, but no break follows them and the next required lookup
   * overwrites id first. So the exception always names a required view.
   */
  @NonNull
  public static ActivitySubmissionsListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Not present in every layout variant, so it may be null.
      id = R.id.actvAgentFilter;
      AutoCompleteTextView actvAgentFilter = ViewBindings.findChildViewById(rootView, id);

      // Required, unlike the agent filter just above: without actvFormFilter the bind ends here.
      id = R.id.actvFormFilter;
      AutoCompleteTextView actvFormFilter = ViewBindings.findChildViewById(rootView, id);
      if (actvFormFilter == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      ImageButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      // No null check follows, so a layout without this button still binds and the field holds
      // null.
      id = R.id.btnDeleteSelected;
      MaterialButton btnDeleteSelected = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnSendSelected;
      MaterialButton btnSendSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSelected == null) {
        break missingId;
      }

      id = R.id.cardFilter;
      MaterialCardView cardFilter = ViewBindings.findChildViewById(rootView, id);
      if (cardFilter == null) {
        break missingId;
      }

      id = R.id.cardSelectionActions;
      MaterialCardView cardSelectionActions = ViewBindings.findChildViewById(rootView, id);
      if (cardSelectionActions == null) {
        break missingId;
      }

      id = R.id.cardStats;
      MaterialCardView cardStats = ViewBindings.findChildViewById(rootView, id);
      if (cardStats == null) {
        break missingId;
      }

      id = R.id.emptyView;
      LinearLayout emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      // Same optional handling: a null result goes straight into fabDownloadTeam.
      id = R.id.fabDownloadTeam;
      ExtendedFloatingActionButton fabDownloadTeam = ViewBindings.findChildViewById(rootView, id);

      id = R.id.recyclerViewSubmissions;
      RecyclerView recyclerViewSubmissions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewSubmissions == null) {
        break missingId;
      }

      // Optional as well; only tilFormFilter below stops the bind when absent.
      id = R.id.tilAgentFilter;
      TextInputLayout tilAgentFilter = ViewBindings.findChildViewById(rootView, id);

      id = R.id.tilFormFilter;
      TextInputLayout tilFormFilter = ViewBindings.findChildViewById(rootView, id);
      if (tilFormFilter == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDraftsCount;
      TextView tvDraftsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftsCount == null) {
        break missingId;
      }

      id = R.id.tvEmptySubtitle;
      TextView tvEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.tvEmptyTitle;
      TextView tvEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyTitle == null) {
        break missingId;
      }

      id = R.id.tvPendingCount;
      TextView tvPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingCount == null) {
        break missingId;
      }

      id = R.id.tvSelectionCount;
      TextView tvSelectionCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectionCount == null) {
        break missingId;
      }

      id = R.id.tvSyncedCount;
      TextView tvSyncedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncedCount == null) {
        break missingId;
      }

      id = R.id.tvTotalCount;
      TextView tvTotalCount = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalCount == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter list. Neighbours share types (three
      // MaterialCardViews, seven TextViews), so a swap would still compile and silently put the
      // wrong view in a field.
      return new ActivitySubmissionsListBinding((CoordinatorLayout) rootView, actvAgentFilter,
          actvFormFilter, bottomNavigation, btnCancelSelection, btnDeleteSelected, btnSendSelected,
          cardFilter, cardSelectionActions, cardStats, emptyView, fabDownloadTeam,
          recyclerViewSubmissions, tilAgentFilter, tilFormFilter, toolbar, tvDraftsCount,
          tvEmptySubtitle, tvEmptyTitle, tvPendingCount, tvSelectionCount, tvSyncedCount,
          tvTotalCount);
    }
    // Reached only through a break, so id holds the first missing required view; getResourceName
    // gives its resource name for the message. For example, a tree lacking both btnDeleteSelected
    // and tvPendingCount fails naming tvPendingCount, since the button is optional.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
