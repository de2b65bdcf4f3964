/*
 * Wraps the item_agent_performance layout, whose root is a MaterialCardView containing five
 * TextViews, one Button and one plain View. Both inflate overloads parse that layout and pass it
 * to bind. bind finds the seven children by id, in alphabetical id order, and constructs the
 * binding only when all are present; otherwise it throws, naming the first missing id.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

public final class ItemAgentPerformanceBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView, so getRoot returns the card without a cast at the call site.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView agentLastActivity;

  @NonNull
  public final TextView agentName;

  @NonNull
  public final TextView agentStatus;

  @NonNull
  public final TextView agentSubmissions;

  @NonNull
  public final TextView agentSyncRate;

  @NonNull
  public final Button btnChangeStatus;

  /**
   * Held as a plain View, since bind looks it up without a narrower type.
   */
  @NonNull
  public final View healthIndicator;

  /**
   * Only bind calls this private constructor, after all seven lookups have succeeded.
   */
  private ItemAgentPerformanceBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView agentLastActivity, @NonNull TextView agentName,
      @NonNull TextView agentStatus, @NonNull TextView agentSubmissions,
      @NonNull TextView agentSyncRate, @NonNull Button btnChangeStatus,
      @NonNull View healthIndicator) {
    this.rootView = rootView;
    this.agentLastActivity = agentLastActivity;
    this.agentName = agentName;
    this.agentStatus = agentStatus;
    this.agentSubmissions = agentSubmissions;
    this.agentSyncRate = agentSyncRate;
    this.btnChangeStatus = btnChangeStatus;
    this.healthIndicator = healthIndicator;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAgentPerformanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAgentPerformanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached even when attachToParent is true. The parent, if given, only supplies
    // layout parameters, and the root is added below at most once, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_agent_performance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAgentPerformanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // If agent_name is found but agent_status is not, id equals R.id.agent_status when the break
    // runs, so the exception names agent_status and the four later views are never searched.
    missingId: {
      id = R.id.agent_last_activity;
      TextView agentLastActivity = ViewBindings.findChildViewById(rootView, id);
      if (agentLastActivity == null) {
        break missingId;
      }

      id = R.id.agent_name;
      TextView agentName = ViewBindings.findChildViewById(rootView, id);
      if (agentName == null) {
        break missingId;
      }

      id = R.id.agent_status;
      TextView agentStatus = ViewBindings.findChildViewById(rootView, id);
      if (agentStatus == null) {
        break missingId;
      }

      id = R.id.agent_submissions;
      TextView agentSubmissions = ViewBindings.findChildViewById(rootView, id);
      if (agentSubmissions == null) {
        break missingId;
      }

      id = R.id.agent_sync_rate;
      TextView agentSyncRate = ViewBindings.findChildViewById(rootView, id);
      if (agentSyncRate == null) {
        break missingId;
      }

      id = R.id.btn_change_status;
      Button btnChangeStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeStatus == null) {
        break missingId;
      }

      id = R.id.health_indicator;
      View healthIndicator = ViewBindings.findChildViewById(rootView, id);
      if (healthIndicator == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout root is not a MaterialCardView.
      return new ItemAgentPerformanceBinding((MaterialCardView) rootView, agentLastActivity,
          agentName, agentStatus, agentSubmissions, agentSyncRate, btnChangeStatus, healthIndicator);
    }
    // getResourceName gives the id's package:type/name text used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
