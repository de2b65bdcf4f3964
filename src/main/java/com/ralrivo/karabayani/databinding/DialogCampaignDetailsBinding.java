/*
 * Gives typed access to the views of the campaign-details dialog built from
 * R.layout.dialog_campaign_details. inflate creates the view tree and passes its root to bind,
 * which can also be called alone on an existing tree. bind checks each of the eleven required
 * children in turn, and the private constructor only ever receives views that were found. If any
 * child is absent, bind throws instead of returning a partial binding.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ralrivo.karabayani.R;

public final class DialogCampaignDetailsBinding implements ViewBinding {
  /**
   * Root of the inflated dialog, returned by getRoot; its type matches the cast in bind.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The buttons, text views and extra-info container below are all required: bind fails rather
   * than store a null in any of them.
   */
  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnConsult;

  @NonNull
  public final LinearLayout layoutExtraInfo;

  @NonNull
  public final TextView tvCampaignBadge;

  @NonNull
  public final TextView tvCampaignName;

  @NonNull
  public final TextView tvFormsCount;

  @NonNull
  public final TextView tvGroupCode;

  @NonNull
  public final TextView tvSubmissionsCount;

  @NonNull
  public final TextView tvSupervisor;

  @NonNull
  public final TextView tvSyncDate;

  @NonNull
  public final TextView tvZone;

  /**
   * Only bind calls this constructor, after every lookup succeeded, so the fields hold the views
   * exactly as found.
   */
  private DialogCampaignDetailsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnConsult,
      @NonNull LinearLayout layoutExtraInfo, @NonNull TextView tvCampaignBadge,
      @NonNull TextView tvCampaignName, @NonNull TextView tvFormsCount,
      @NonNull TextView tvGroupCode, @NonNull TextView tvSubmissionsCount,
      @NonNull TextView tvSupervisor, @NonNull TextView tvSyncDate, @NonNull TextView tvZone) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnConsult = btnConsult;
    this.layoutExtraInfo = layoutExtraInfo;
    this.tvCampaignBadge = tvCampaignBadge;
    this.tvCampaignName = tvCampaignName;
    this.tvFormsCount = tvFormsCount;
    this.tvGroupCode = tvGroupCode;
    this.tvSubmissionsCount = tvSubmissionsCount;
    this.tvSupervisor = tvSupervisor;
    this.tvSyncDate = tvSyncDate;
    this.tvZone = tvZone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCampaignDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching; the caller adds the root to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCampaignDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, supplies layout params for the root, but attaching is done below so
    // that the inflater returns the root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_campaign_details, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCampaignDetailsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Lookups run in field order and stop at the first miss, so if btnClose and tvZone were both
      // absent the error would name btnClose.
      id = R.id.btnClose;
      // findChildViewById searches beneath the root and returns null on a miss; a view with the id
      // but of another class makes this assignment throw ClassCastException.
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnConsult;
      MaterialButton btnConsult = ViewBindings.findChildViewById(rootView, id);
      if (btnConsult == null) {
        break missingId;
      }

      id = R.id.layoutExtraInfo;
      LinearLayout layoutExtraInfo = ViewBindings.findChildViewById(rootView, id);
      if (layoutExtraInfo == null) {
        break missingId;
      }

      id = R.id.tvCampaignBadge;
      TextView tvCampaignBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignBadge == null) {
        break missingId;
      }

      id = R.id.tvCampaignName;
      TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignName == null) {
        break missingId;
      }

      id = R.id.tvFormsCount;
      TextView tvFormsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFormsCount == null) {
        break missingId;
      }

      id = R.id.tvGroupCode;
      TextView tvGroupCode = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupCode == null) {
        break missingId;
      }

      id = R.id.tvSubmissionsCount;
      TextView tvSubmissionsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmissionsCount == null) {
        break missingId;
      }

      id = R.id.tvSupervisor;
      TextView tvSupervisor = ViewBindings.findChildViewById(rootView, id);
      if (tvSupervisor == null) {
        break missingId;
      }

      id = R.id.tvSyncDate;
      TextView tvSyncDate = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncDate == null) {
        break missingId;
      }

      id = R.id.tvZone;
      TextView tvZone = ViewBindings.findChildViewById(rootView, id);
      if (tvZone == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DialogCampaignDetailsBinding((LinearLayout) rootView, btnClose, btnConsult,
          layoutExtraInfo, tvCampaignBadge, tvCampaignName, tvFormsCount, tvGroupCode,
          tvSubmissionsCount, tvSupervisor, tvSyncDate, tvZone);
    }
    // The numeric id is converted to its resource name so the exception message identifies the
    // view by name, and the exception propagates to the caller of bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
