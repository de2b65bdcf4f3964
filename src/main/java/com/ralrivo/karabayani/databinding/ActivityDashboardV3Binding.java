/*
 * Holds typed references to the views of the activity_dashboard_v3 layout so a caller can reach
 * them without repeated id lookups. A caller gets an instance from either inflate method, which
 * inflates that layout and passes the root to bind, or calls bind directly on a view already
 * inflated from it. bind looks up each id under the root in a fixed order, stops at the first
 * required view that is absent and throws, and otherwise hands every reference to the private
 * constructor, which stores them in final fields. The root must be a CoordinatorLayout, and
 * cardFormsList is the one reference that may be null.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ralrivo.karabayani.R;

/**
 * Instances are created only through the static factories below, because the constructor is
 * private, so every instance has passed the lookups in bind.
 */
public final class ActivityDashboardV3Binding implements ViewBinding {
  /**
   * The view returned by getRoot. bind fills it with the same object it also stores in
   * coordinatorLayout, so the two fields always refer to one view.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final MaterialButton btnDownloadForms;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final MaterialButton btnViewAllCollections;

  @NonNull
  public final MaterialButton btnViewAllForms;

  @NonNull
  public final MaterialCardView cardAvatar;

  @NonNull
  public final MaterialCardView cardCampaignActive;

  /**
   * This is the only field allowed to be null, because bind stores whatever the lookup returned
   * without checking it. Code that uses it must test for null first, unlike every other field
   * here.
   */
  @Nullable
  public final MaterialCardView cardFormsList;

  @NonNull
  public final MaterialCardView cardMap;

  @NonNull
  public final MaterialCardView cardNewCollection;

  @NonNull
  public final MaterialCardView cardNoCollections;

  @NonNull
  public final MaterialCardView cardNoForms;

  @NonNull
  public final MaterialCardView cardStatCollections;

  @NonNull
  public final MaterialCardView cardStatDrafts;

  @NonNull
  public final MaterialCardView cardStatForms;

  @NonNull
  public final MaterialCardView cardStatPending;

  @NonNull
  public final MaterialCardView cardSync;

  /**
   * This is not a separate child view. bind assigns it by casting the root itself, so it is
   * identical to rootView and to the result of getRoot.
   */
  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final ExtendedFloatingActionButton fabNewCollection;

  @NonNull
  public final LinearLayout layoutNetworkStatus;

  @NonNull
  public final ProgressBar progressCampaign;

  @NonNull
  public final RecyclerView rvForms;

  @NonNull
  public final RecyclerView rvRecentCollections;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvCampaignName;

  @NonNull
  public final TextView tvCampaignProgress;

  @NonNull
  public final TextView tvCollectionsCount;

  @NonNull
  public final TextView tvCurrentDate;

  @NonNull
  public final TextView tvDraftsCount;

  @NonNull
  public final TextView tvFormsCount;

  @NonNull
  public final TextView tvMapStatus;

  @NonNull
  public final TextView tvNetworkStatus;

  @NonNull
  public final TextView tvPendingCount;

  @NonNull
  public final TextView tvRoleBadge;

  @NonNull
  public final TextView tvSyncBadge;

  @NonNull
  public final TextView tvSyncSubtext;

  @NonNull
  public final TextView tvUserInitials;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvWelcome;

  /**
   * Typed as plain View because bind gives findChildViewById no narrower target type for this id.
   * Only View methods are available without a cast.
   */
  @NonNull
  public final View viewNetworkDot;

  /**
   * Stores each reference unchanged and does no checks. All null checks for the required views
   * happen in bind before this is called, which is why the constructor can stay private.
   */
  private ActivityDashboardV3Binding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull BottomNavigationView bottomNavigation,
      @NonNull MaterialButton btnDownloadForms, @NonNull ImageButton btnSettings,
      @NonNull MaterialButton btnViewAllCollections, @NonNull MaterialButton btnViewAllForms,
      @NonNull MaterialCardView cardAvatar, @NonNull MaterialCardView cardCampaignActive,
      @Nullable MaterialCardView cardFormsList, @NonNull MaterialCardView cardMap,
      @NonNull MaterialCardView cardNewCollection, @NonNull MaterialCardView cardNoCollections,
      @NonNull MaterialCardView cardNoForms, @NonNull MaterialCardView cardStatCollections,
      @NonNull MaterialCardView cardStatDrafts, @NonNull MaterialCardView cardStatForms,
      @NonNull MaterialCardView cardStatPending, @NonNull MaterialCardView cardSync,
      @NonNull CoordinatorLayout coordinatorLayout,
      @NonNull ExtendedFloatingActionButton fabNewCollection,
      @NonNull LinearLayout layoutNetworkStatus, @NonNull ProgressBar progressCampaign,
      @NonNull RecyclerView rvForms, @NonNull RecyclerView rvRecentCollections,
      @NonNull NestedScrollView scrollView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvCampaignName, @NonNull TextView tvCampaignProgress,
      @NonNull TextView tvCollectionsCount, @NonNull TextView tvCurrentDate,
      @NonNull TextView tvDraftsCount, @NonNull TextView tvFormsCount, @NonNull TextView tvMapStatus,
      @NonNull TextView tvNetworkStatus, @NonNull TextView tvPendingCount,
      @NonNull TextView tvRoleBadge, @NonNull TextView tvSyncBadge, @NonNull TextView tvSyncSubtext,
      @NonNull TextView tvUserInitials, @NonNull TextView tvUserName, @NonNull TextView tvWelcome,
      @NonNull View viewNetworkDot) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomNavigation = bottomNavigation;
    this.btnDownloadForms = btnDownloadForms;
    this.btnSettings = btnSettings;
    this.btnViewAllCollections = btnViewAllCollections;
    this.btnViewAllForms = btnViewAllForms;
    this.cardAvatar = cardAvatar;
    this.cardCampaignActive = cardCampaignActive;
    // May store null here. This is the one assignment where the argument was not checked by bind.
    this.cardFormsList = cardFormsList;
    this.cardMap = cardMap;
    this.cardNewCollection = cardNewCollection;
    this.cardNoCollections = cardNoCollections;
    this.cardNoForms = cardNoForms;
    this.cardStatCollections = cardStatCollections;
    this.cardStatDrafts = cardStatDrafts;
    this.cardStatForms = cardStatForms;
    this.cardStatPending = cardStatPending;
    this.cardSync = cardSync;
    // Receives the same object as rootView, because bind passes the root cast to CoordinatorLayout
    // for both parameters.
    this.coordinatorLayout = coordinatorLayout;
    this.fabNewCollection = fabNewCollection;
    this.layoutNetworkStatus = layoutNetworkStatus;
    this.progressCampaign = progressCampaign;
    this.rvForms = rvForms;
    this.rvRecentCollections = rvRecentCollections;
    this.scrollView = scrollView;
    this.swipeRefresh = swipeRefresh;
    this.tvCampaignName = tvCampaignName;
    this.tvCampaignProgress = tvCampaignProgress;
    this.tvCollectionsCount = tvCollectionsCount;
    this.tvCurrentDate = tvCurrentDate;
    this.tvDraftsCount = tvDraftsCount;
    this.tvFormsCount = tvFormsCount;
    this.tvMapStatus = tvMapStatus;
    this.tvNetworkStatus = tvNetworkStatus;
    this.tvPendingCount = tvPendingCount;
    this.tvRoleBadge = tvRoleBadge;
    this.tvSyncBadge = tvSyncBadge;
    this.tvSyncSubtext = tvSyncSubtext;
    this.tvUserInitials = tvUserInitials;
    this.tvUserName = tvUserName;
    this.tvWelcome = tvWelcome;
    this.viewNetworkDot = viewNetworkDot;
  }

  /**
   * Returns the top of the inflated hierarchy. An activity would typically pass this to
   * setContentView after inflate so the bound views are the ones on screen.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent and no attaching. The inflated root then gets no layout params
   * derived from a parent, which is usual for an activity content view.
   */
  @NonNull
  public static ActivityDashboardV3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and binds it in one step. If attachToParent is true, parent must be
   * non-null, because it is used directly to add the new root.
   */
  @NonNull
  public static ActivityDashboardV3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build the root's layout params
    // from the parent's type without adding it yet. This keeps the returned view equal to the
    // layout root, so bind can cast it to CoordinatorLayout.
    View root = inflater.inflate(R.layout.activity_dashboard_v3, parent, false);
    // Attaching is done by hand after inflation instead of through LayoutInflater. That way the
    // View returned above is always the layout root, never the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any missing required view makes bind throw here, so inflate either returns a complete
    // binding or fails.
    return bind(root);
  }

  /**
   * Works on any view inflated from this layout. The root must be a CoordinatorLayout, or one of
   * the two casts below throws ClassCastException after all lookups have succeeded. The lookups
   * run in the field order of this class, and each one must find a view before the next is tried.
   */
  @NonNull
  public static ActivityDashboardV3Binding bind(@NonNull View rootView) {
    // Any missing required view leaves the block with its id, which is reported below.
    int id;
    // The labeled block lets a single throw statement after it handle every missing id. The local
    // variable id is updated before each lookup, so at a break it still holds the id that failed.
    missingId: {
      id = R.id.appBarLayout;
      // Searches the hierarchy under rootView for this id and returns null when nothing matches.
      // The null result is what triggers the break.
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnDownloadForms;
      MaterialButton btnDownloadForms = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadForms == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnViewAllCollections;
      MaterialButton btnViewAllCollections = ViewBindings.findChildViewById(rootView, id);
      if (btnViewAllCollections == null) {
        break missingId;
      }

      id = R.id.btnViewAllForms;
      MaterialButton btnViewAllForms = ViewBindings.findChildViewById(rootView, id);
      if (btnViewAllForms == null) {
        break missingId;
      }

      id = R.id.cardAvatar;
      MaterialCardView cardAvatar = ViewBindings.findChildViewById(rootView, id);
      if (cardAvatar == null) {
        break missingId;
      }

      id = R.id.cardCampaignActive;
      MaterialCardView cardCampaignActive = ViewBindings.findChildViewById(rootView, id);
      if (cardCampaignActive == null) {
        break missingId;
      }

      // Optional view: may be absent from some layout variants.
      id = R.id.cardFormsList;
      // There is no null check and no break after this lookup, so a null result flows into the
      // constructor unchanged. The value of id is overwritten on the next line, so it is never
      // what gets reported.
      MaterialCardView cardFormsList = ViewBindings.findChildViewById(rootView, id);

      // Required checks resume here. For example, if both cardFormsList and cardMap are absent,
      // only cardMap stops the binding.
      id = R.id.cardMap;
      MaterialCardView cardMap = ViewBindings.findChildViewById(rootView, id);
      if (cardMap == null) {
        break missingId;
      }

      id = R.id.cardNewCollection;
      MaterialCardView cardNewCollection = ViewBindings.findChildViewById(rootView, id);
      if (cardNewCollection == null) {
        break missingId;
      }

      id = R.id.cardNoCollections;
      MaterialCardView cardNoCollections = ViewBindings.findChildViewById(rootView, id);
      if (cardNoCollections == null) {
        break missingId;
      }

      id = R.id.cardNoForms;
      MaterialCardView cardNoForms = ViewBindings.findChildViewById(rootView, id);
      if (cardNoForms == null) {
        break missingId;
      }

      id = R.id.cardStatCollections;
      MaterialCardView cardStatCollections = ViewBindings.findChildViewById(rootView, id);
      if (cardStatCollections == null) {
        break missingId;
      }

      id = R.id.cardStatDrafts;
      MaterialCardView cardStatDrafts = ViewBindings.findChildViewById(rootView, id);
      if (cardStatDrafts == null) {
        break missingId;
      }

      id = R.id.cardStatForms;
      MaterialCardView cardStatForms = ViewBindings.findChildViewById(rootView, id);
      if (cardStatForms == null) {
        break missingId;
      }

      id = R.id.cardStatPending;
      MaterialCardView cardStatPending = ViewBindings.findChildViewById(rootView, id);
      if (cardStatPending == null) {
        break missingId;
      }

      id = R.id.cardSync;
      MaterialCardView cardSync = ViewBindings.findChildViewById(rootView, id);
      if (cardSync == null) {
        break missingId;
      }

      // The root itself is used for this field, so no id lookup and no null check are needed. A
      // root of any other type fails here with ClassCastException, not with the missing-view
      // exception.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;

      // Looked up after the cast above, so a wrongly typed root is reported before any of the
      // remaining ids are checked.
      id = R.id.fabNewCollection;
      ExtendedFloatingActionButton fabNewCollection = ViewBindings.findChildViewById(rootView, id);
      if (fabNewCollection == null) {
        break missingId;
      }

      id = R.id.layoutNetworkStatus;
      LinearLayout layoutNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutNetworkStatus == null) {
        break missingId;
      }

      id = R.id.progressCampaign;
      ProgressBar progressCampaign = ViewBindings.findChildViewById(rootView, id);
      if (progressCampaign == null) {
        break missingId;
      }

      // This lookup and the next must both succeed. Code that fills these lists can therefore
      // attach adapters without null checks.
      id = R.id.rvForms;
      RecyclerView rvForms = ViewBindings.findChildViewById(rootView, id);
      if (rvForms == null) {
        break missingId;
      }

      id = R.id.rvRecentCollections;
      RecyclerView rvRecentCollections = ViewBindings.findChildViewById(rootView, id);
      if (rvRecentCollections == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // Found by id under the root like the other views. This means the refresh container is
      // reached through the binding, not assumed to be the root.
      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvCampaignName;
      TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignName == null) {
        break missingId;
      }

      id = R.id.tvCampaignProgress;
      TextView tvCampaignProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignProgress == null) {
        break missingId;
      }

      id = R.id.tvCollectionsCount;
      TextView tvCollectionsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectionsCount == null) {
        break missingId;
      }

      id = R.id.tvCurrentDate;
      TextView tvCurrentDate = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDate == null) {
        break missingId;
      }

      id = R.id.tvDraftsCount;
      TextView tvDraftsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDraftsCount == null) {
        break missingId;
      }

      id = R.id.tvFormsCount;
      TextView tvFormsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFormsCount == null) {
        break missingId;
      }

      id = R.id.tvMapStatus;
      TextView tvMapStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMapStatus == null) {
        break missingId;
      }

      id = R.id.tvNetworkStatus;
      TextView tvNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvNetworkStatus == null) {
        break missingId;
      }

      id = R.id.tvPendingCount;
      TextView tvPendingCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingCount == null) {
        break missingId;
      }

      id = R.id.tvRoleBadge;
      TextView tvRoleBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvRoleBadge == null) {
        break missingId;
      }

      id = R.id.tvSyncBadge;
      TextView tvSyncBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncBadge == null) {
        break missingId;
      }

      id = R.id.tvSyncSubtext;
      TextView tvSyncSubtext = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncSubtext == null) {
        break missingId;
      }

      id = R.id.tvUserInitials;
      TextView tvUserInitials = ViewBindings.findChildViewById(rootView, id);
      if (tvUserInitials == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tvWelcome;
      TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
      if (tvWelcome == null) {
        break missingId;
      }

      // Last required lookup. Reaching the return below means every required view was found, so
      // all fields except cardFormsList are non-null.
      id = R.id.viewNetworkDot;
      View viewNetworkDot = ViewBindings.findChildViewById(rootView, id);
      if (viewNetworkDot == null) {
        break missingId;
      }

      // The root is cast a second time here for the rootView parameter and also passed through
      // coordinatorLayout. Both fields therefore hold the same instance.
      return new ActivityDashboardV3Binding((CoordinatorLayout) rootView, appBarLayout,
          bottomNavigation, btnDownloadForms, btnSettings, btnViewAllCollections, btnViewAllForms,
          cardAvatar, cardCampaignActive, cardFormsList, cardMap, cardNewCollection,
          cardNoCollections, cardNoForms, cardStatCollections, cardStatDrafts, cardStatForms,
          cardStatPending, cardSync, coordinatorLayout, fabNewCollection, layoutNetworkStatus,
          progressCampaign, rvForms, rvRecentCollections, scrollView, swipeRefresh, tvCampaignName,
          tvCampaignProgress, tvCollectionsCount, tvCurrentDate, tvDraftsCount, tvFormsCount,
          tvMapStatus, tvNetworkStatus, tvPendingCount, tvRoleBadge, tvSyncBadge, tvSyncSubtext,
          tvUserInitials, tvUserName, tvWelcome, viewNetworkDot);
    }
    // Reached only through a break, so id names the first required view missing in lookup order.
    // Only that one is reported, even if several are missing. The message carries the full
    // resource name, in the form "com.ralrivo.karabayani:id/cardMap".
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
