/*
 * Holds typed references to the views of the sync-submissions screen, so callers read them as
 * fields instead of searching by id each time. An instance comes from inflate, which builds the
 * view tree from R.layout.activity_sync_submissions and passes its root to bind, or from bind
 * alone on a tree inflated elsewhere. bind looks up each of the nineteen child views beneath the
 * root. It then either builds the instance through the private constructor or throws, naming the
 * first id it failed to find. The references are final, so an instance keeps pointing at the same
 * views for its whole life.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;
import com.ralrivo.karabayani.R;

public final class ActivitySyncSubmissionsBinding implements ViewBinding {
  /**
   * The layout's root, typed as LinearLayout because bind casts it to that type; it stays private
   * and is exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is a view found by id beneath the root, and the only path to the constructor
   * runs every lookup first, so none of them is null once an instance exists.
   */
  @NonNull
  public final AutoCompleteTextView actvFormFilter;

  @NonNull
  public final ImageButton btnCancelSelection;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnSelectMode;

  @NonNull
  public final MaterialButton btnSendSelected;

  @NonNull
  public final MaterialButton btnSyncAll;

  @NonNull
  public final MaterialCardView cardFilter;

  @NonNull
  public final MaterialCardView cardSelectionActions;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final LinearLayout layoutSyncProgress;

  @NonNull
  public final ProgressBar progressSync;

  @NonNull
  public final RecyclerView rvSubmissions;

  @NonNull
  public final TextInputLayout tilFormFilter;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvDraftsCount;

  @NonNull
  public final TextView tvPendingCount;

  @NonNull
  public final TextView tvSelectionCount;

  @NonNull
  public final TextView tvSyncStatus;

  @NonNull
  public final TextView tvSyncedCount;

  /**
   * Private so that bind is the one way to create an instance, which keeps the non-null guarantee
   * on the fields; the arguments are stored unchanged.
   */
  private ActivitySyncSubmissionsBinding(@NonNull LinearLayout rootView,
      @NonNull AutoCompleteTextView actvFormFilter, @NonNull ImageButton btnCancelSelection,
      @NonNull MaterialButton btnSelectAll, @NonNull MaterialButton btnSelectMode,
      @NonNull MaterialButton btnSendSelected, @NonNull MaterialButton btnSyncAll,
      @NonNull MaterialCardView cardFilter, @NonNull MaterialCardView cardSelectionActions,
      @NonNull LinearLayout layoutEmpty, @NonNull LinearLayout layoutSyncProgress,
      @NonNull ProgressBar progressSync, @NonNull RecyclerView rvSubmissions,
      @NonNull TextInputLayout tilFormFilter, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvDraftsCount, @NonNull TextView tvPendingCount,
      @NonNull TextView tvSelectionCount, @NonNull TextView tvSyncStatus,
      @NonNull TextView tvSyncedCount) {
    this.rootView = rootView;
    this.actvFormFilter = actvFormFilter;
    this.btnCancelSelection = btnCancelSelection;
    this.btnSelectAll = btnSelectAll;
    this.btnSelectMode = btnSelectMode;
    this.btnSendSelected = btnSendSelected;
    this.btnSyncAll = btnSyncAll;
    this.cardFilter = cardFilter;
    this.cardSelectionActions = cardSelectionActions;
    this.layoutEmpty = layoutEmpty;
    this.layoutSyncProgress = layoutSyncProgress;
    this.progressSync = progressSync;
    this.rvSubmissions = rvSubmissions;
    this.tilFormFilter = tilFormFilter;
    this.toolbar = toolbar;
    this.tvDraftsCount = tvDraftsCount;
    this.tvPendingCount = tvPendingCount;
    this.tvSelectionCount = tvSelectionCount;
    this.tvSyncStatus = tvSyncStatus;
    this.tvSyncedCount = tvSyncedCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncSubmissionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must place getRoot() into a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncSubmissionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent but false, so the parent can supply layout params for the root's layout
    // attributes while attaching stays here; with true, LayoutInflater would return the parent
    // instead of the layout's own root, which bind needs.
    View root = inflater.inflate(R.layout.activity_sync_submissions, parent, false);
    // Asking to attach requires a non-null parent, since addView is then called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncSubmissionsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // id is set before each lookup so that a break leaves it holding the id that failed; the
      // lookups run in this fixed order, so if both tvPendingCount and tvSyncedCount were absent
      // the message would name tvPendingCount only.
      id = R.id.actvFormFilter;
      // findChildViewById returns null when nothing under the root has the id, which the break
      // tests; if a view with the id exists but is of another class, the generic assignment throws
      // ClassCastException instead.
      AutoCompleteTextView actvFormFilter = ViewBindings.findChildViewById(rootView, id);
      if (actvFormFilter == null) {
        break missingId;
      }

      id = R.id.btnCancelSelection;
      ImageButton btnCancelSelection = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelSelection == null) {
        break missingId;
      }

      id = R.id.btnSelectAll;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btnSelectMode;
      MaterialButton btnSelectMode = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectMode == null) {
        break missingId;
      }

      id = R.id.btnSendSelected;
      MaterialButton btnSendSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSelected == null) {
        break missingId;
      }

      id = R.id.btnSyncAll;
      MaterialButton btnSyncAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncAll == null) {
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

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.layoutSyncProgress;
      LinearLayout layoutSyncProgress = ViewBindings.findChildViewById(rootView, id);
      if (layoutSyncProgress == null) {
        break missingId;
      }

      id = R.id.progressSync;
      ProgressBar progressSync = ViewBindings.findChildViewById(rootView, id);
      if (progressSync == null) {
        break missingId;
      }

      id = R.id.rvSubmissions;
      RecyclerView rvSubmissions = ViewBindings.findChildViewById(rootView, id);
      if (rvSubmissions == null) {
        break missingId;
      }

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

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      id = R.id.tvSyncedCount;
      TextView tvSyncedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncedCount == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups succeeded; the cast requires the layout's root to
      // be a LinearLayout, otherwise it throws ClassCastException here.
      return new ActivitySyncSubmissionsBinding((LinearLayout) rootView, actvFormFilter,
          btnCancelSelection, btnSelectAll, btnSelectMode, btnSendSelected, btnSyncAll, cardFilter,
          cardSelectionActions, layoutEmpty, layoutSyncProgress, progressSync, rvSubmissions,
          tilFormFilter, toolbar, tvDraftsCount, tvPendingCount, tvSelectionCount, tvSyncStatus,
          tvSyncedCount);
    }
    // Turns the numeric id into its full resource name, of the form package:id/name, so the
    // message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is not caught here, so it reaches whoever called bind or inflate, and no
    // binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
