/*
 * Holds typed references to the ten child views of the agent selection layout: a button, a card, a
 * linear layout, a frame layout, a recycler view, a toolbar and four text views. Either inflate
 * overload inflates the layout and gives its root to bind. bind looks each view up by id in a
 * fixed order, throws on the first one absent, and otherwise hands them all to the private
 * constructor. The resulting object only keeps these references, which never change after
 * construction.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * Instances come only from bind because the constructor is private, so all ten view fields are
 * non-null in any instance.
 */
public final class ActivityAgentSelectionBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so a layout with any other root type fails with a
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSupervisor;

  @NonNull
  public final MaterialCardView cardCampaignInfo;

  @NonNull
  public final LinearLayout layoutNoAgents;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final RecyclerView rvAgents;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCampaignName;

  @NonNull
  public final TextView tvGroupCode;

  @NonNull
  public final TextView tvLoadingMessage;

  @NonNull
  public final TextView tvSupervisorName;

  /**
   * Copies each view as given; bind has already guaranteed none is null.
   */
  private ActivityAgentSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnSupervisor, @NonNull MaterialCardView cardCampaignInfo,
      @NonNull LinearLayout layoutNoAgents, @NonNull FrameLayout loadingOverlay,
      @NonNull RecyclerView rvAgents, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCampaignName, @NonNull TextView tvGroupCode,
      @NonNull TextView tvLoadingMessage, @NonNull TextView tvSupervisorName) {
    this.rootView = rootView;
    this.btnSupervisor = btnSupervisor;
    this.cardCampaignInfo = cardCampaignInfo;
    this.layoutNoAgents = layoutNoAgents;
    this.loadingOverlay = loadingOverlay;
    this.rvAgents = rvAgents;
    this.toolbar = toolbar;
    this.tvCampaignName = tvCampaignName;
    this.tvGroupCode = tvGroupCode;
    this.tvLoadingMessage = tvLoadingMessage;
    this.tvSupervisorName = tvSupervisorName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view passed to bind, unchanged.
    return rootView;
  }

  @NonNull
  public static ActivityAgentSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and does not attach, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAgentSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so bind always receives the layout's own root. Attaching, when
    // requested, happens by hand on the next lines.
    View root = inflater.inflate(R.layout.activity_agent_selection, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it without a
    // check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAgentSelectionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming the first absent view. The
    // remaining lookups do not run.
    missingId: {
      id = R.id.btnSupervisor;
      // findChildViewById returns null when no child under rootView carries the id, and that null
      // is the only case treated as failure.
      MaterialButton btnSupervisor = ViewBindings.findChildViewById(rootView, id);
      if (btnSupervisor == null) {
        break missingId;
      }

      id = R.id.cardCampaignInfo;
      MaterialCardView cardCampaignInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardCampaignInfo == null) {
        break missingId;
      }

      id = R.id.layoutNoAgents;
      LinearLayout layoutNoAgents = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoAgents == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.rvAgents;
      RecyclerView rvAgents = ViewBindings.findChildViewById(rootView, id);
      if (rvAgents == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCampaignName;
      TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignName == null) {
        break missingId;
      }

      id = R.id.tvGroupCode;
      TextView tvGroupCode = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupCode == null) {
        break missingId;
      }

      id = R.id.tvLoadingMessage;
      TextView tvLoadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingMessage == null) {
        break missingId;
      }

      id = R.id.tvSupervisorName;
      TextView tvSupervisorName = ViewBindings.findChildViewById(rootView, id);
      if (tvSupervisorName == null) {
        break missingId;
      }

      // Reached only when every one of the ten lookups succeeded.
      return new ActivityAgentSelectionBinding((LinearLayout) rootView, btnSupervisor,
          cardCampaignInfo, layoutNoAgents, loadingOverlay, rvAgents, toolbar, tvCampaignName,
          tvGroupCode, tvLoadingMessage, tvSupervisorName);
    }
    // The numeric id is turned into its resource name, so the message names the view rather than
    // showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here makes a layout missing one of these views fail as soon as it is bound, not at
    // some later field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
