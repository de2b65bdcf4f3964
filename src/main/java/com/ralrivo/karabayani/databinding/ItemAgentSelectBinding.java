/*
 * Wraps the item_agent_select layout, whose root is a MaterialCardView containing six TextViews
 * and one plain View. Both inflate overloads parse the layout and hand it to bind. bind takes the
 * root itself as the card, then finds the seven children by id, and builds the binding only if all
 * are present; otherwise it throws, naming the first missing id.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

public final class ItemAgentSelectBinding implements ViewBinding {
  /**
   * Same object as cardAgent; both come from the one rootView argument in bind.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Not looked up by id: it is the root view cast to MaterialCardView, so changes made through
   * cardAgent also affect what getRoot returns.
   */
  @NonNull
  public final MaterialCardView cardAgent;

  @NonNull
  public final TextView tvAgentCampaign;

  @NonNull
  public final TextView tvAgentCity;

  @NonNull
  public final TextView tvAgentCode;

  @NonNull
  public final TextView tvAgentName;

  @NonNull
  public final TextView tvAgentPhone;

  @NonNull
  public final TextView tvSyncStatus;

  /**
   * A plain View, not a TextView, because bind looks it up without a narrower type.
   */
  @NonNull
  public final View viewStatusBadge;

  /**
   * Private; bind passes the same root twice, as rootView and as cardAgent.
   */
  private ItemAgentSelectBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardAgent, @NonNull TextView tvAgentCampaign,
      @NonNull TextView tvAgentCity, @NonNull TextView tvAgentCode, @NonNull TextView tvAgentName,
      @NonNull TextView tvAgentPhone, @NonNull TextView tvSyncStatus,
      @NonNull View viewStatusBadge) {
    this.rootView = rootView;
    this.cardAgent = cardAgent;
    this.tvAgentCampaign = tvAgentCampaign;
    this.tvAgentCity = tvAgentCity;
    this.tvAgentCode = tvAgentCode;
    this.tvAgentName = tvAgentName;
    this.tvAgentPhone = tvAgentPhone;
    this.tvSyncStatus = tvSyncStatus;
    this.viewStatusBadge = viewStatusBadge;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAgentSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAgentSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. The parent only shapes the root's layout parameters, and adding
    // the root below requires a non-null parent.
    View root = inflater.inflate(R.layout.item_agent_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAgentSelectBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The cast runs before any lookup and before id is set, so a root that is not a
      // MaterialCardView fails with ClassCastException rather than the missing-view exception.
      MaterialCardView cardAgent = (MaterialCardView) rootView;

      // From here each id is stored before its search, so a null result leaves id naming that view
      // at the break. With tvAgentCode missing, the message names tvAgentCode and the four later
      // views are not searched.
      id = R.id.tvAgentCampaign;
      TextView tvAgentCampaign = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentCampaign == null) {
        break missingId;
      }

      id = R.id.tvAgentCity;
      TextView tvAgentCity = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentCity == null) {
        break missingId;
      }

      id = R.id.tvAgentCode;
      TextView tvAgentCode = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentCode == null) {
        break missingId;
      }

      id = R.id.tvAgentName;
      TextView tvAgentName = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentName == null) {
        break missingId;
      }

      id = R.id.tvAgentPhone;
      TextView tvAgentPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentPhone == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      id = R.id.viewStatusBadge;
      View viewStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (viewStatusBadge == null) {
        break missingId;
      }

      return new ItemAgentSelectBinding((MaterialCardView) rootView, cardAgent, tvAgentCampaign,
          tvAgentCity, tvAgentCode, tvAgentName, tvAgentPhone, tvSyncStatus, viewStatusBadge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
