/*
 * Wraps the dialog_select_campaign layout, whose LinearLayout root holds a MaterialButton and a
 * RecyclerView; bind finds both once by id and keeps them as final fields. Both inflate overloads
 * parse the layout and delegate to bind, which can also be used on a view that is already
 * inflated.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ralrivo.karabayani.R;

public final class DialogSelectCampaignBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddCampaign;

  @NonNull
  public final RecyclerView rvCampaigns;

  private DialogSelectCampaignBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddCampaign, @NonNull RecyclerView rvCampaigns) {
    this.rootView = rootView;
    this.btnAddCampaign = btnAddCampaign;
    this.rvCampaigns = rvCampaigns;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectCampaignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectCampaignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: the parent only supplies layout parameters, and attaching
    // happens below, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_select_campaign, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectCampaignBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run button first, then list; the first null exits the block with id still naming
    // that view, and the exception reports it.
    missingId: {
      id = R.id.btnAddCampaign;
      MaterialButton btnAddCampaign = ViewBindings.findChildViewById(rootView, id);
      if (btnAddCampaign == null) {
        break missingId;
      }

      id = R.id.rvCampaigns;
      RecyclerView rvCampaigns = ViewBindings.findChildViewById(rootView, id);
      if (rvCampaigns == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new DialogSelectCampaignBinding((LinearLayout) rootView, btnAddCampaign, rvCampaigns);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
