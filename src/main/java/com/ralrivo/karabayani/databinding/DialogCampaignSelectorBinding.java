/*
 * Typed view references for the campaign selector dialog, built from
 * R.layout.dialog_campaign_selector. inflate creates the tree and calls bind. bind finds the seven
 * required children beneath the root and either constructs the binding through the private
 * constructor or throws with the name of the first missing id. Both the campaign list and the
 * empty-state container are required, so the layout must contain both for bind to succeed.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ralrivo.karabayani.R;

/**
 * Layout du dialog de selection de campagne.
 */
public final class DialogCampaignSelectorBinding implements ViewBinding {
  /**
   * Root of the inflated dialog; private and read through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view field is final and non-null once bind has built the instance.
   */
  @NonNull
  public final MaterialButton btnAddCampaign;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final ImageView ivDialogIcon;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final RecyclerView rvCampaigns;

  @NonNull
  public final TextView tvDialogSubtitle;

  @NonNull
  public final TextView tvDialogTitle;

  /**
   * Private so instances come only from bind, after all seven lookups succeeded.
   */
  private DialogCampaignSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddCampaign, @NonNull MaterialButton btnCancel,
      @NonNull ImageView ivDialogIcon, @NonNull LinearLayout layoutEmpty,
      @NonNull RecyclerView rvCampaigns, @NonNull TextView tvDialogSubtitle,
      @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btnAddCampaign = btnAddCampaign;
    this.btnCancel = btnCancel;
    this.ivDialogIcon = ivDialogIcon;
    this.layoutEmpty = layoutEmpty;
    this.rvCampaigns = rvCampaigns;
    this.tvDialogSubtitle = tvDialogSubtitle;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCampaignSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching; the root then has no parent layout params and
    // must be placed by the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCampaignSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is kept out of the inflater call so that it returns the dialog root, which bind
    // needs, instead of the parent.
    View root = inflater.inflate(R.layout.dialog_campaign_selector, parent, false);
    // A true flag with a null parent fails at addView, so attaching requires a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCampaignSelectorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // id is updated before each lookup so the failure path knows which one missed; the order is
      // fixed, so btnAddCampaign is reported ahead of any later missing view.
      id = R.id.btnAddCampaign;
      MaterialButton btnAddCampaign = ViewBindings.findChildViewById(rootView, id);
      if (btnAddCampaign == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.ivDialogIcon;
      ImageView ivDialogIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivDialogIcon == null) {
        break missingId;
      }

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.rvCampaigns;
      RecyclerView rvCampaigns = ViewBindings.findChildViewById(rootView, id);
      if (rvCampaigns == null) {
        break missingId;
      }

      id = R.id.tvDialogSubtitle;
      TextView tvDialogSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogSubtitle == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // Casting requires the root view to be a LinearLayout.
      return new DialogCampaignSelectorBinding((LinearLayout) rootView, btnAddCampaign, btnCancel,
          ivDialogIcon, layoutEmpty, rvCampaigns, tvDialogSubtitle, tvDialogTitle);
    }
    // getResourceName turns the id number into its resource name for the message; the exception is
    // left for the caller of bind to handle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
