/*
 * Gives typed access to the fragment_agent_performance layout: a LinearLayout root, one
 * RecyclerView, three Buttons and five TextViews. Both inflate overloads parse that layout and
 * pass it to bind. bind looks up the nine children by id in a fixed order and builds the instance
 * only when every one was found; otherwise it throws, naming the first absent id. The resource ids
 * use underscores while the fields use camel case, so R.id.btn_sort_activity ends up in
 * btnSortActivity, and renaming an id in the layout must be matched in bind.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrivo.karabayani.R;

public final class FragmentAgentPerformanceBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot as a LinearLayout; bind casts the passed view to that
   * type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView agentsPerformanceList;

  @NonNull
  public final Button btnSortActivity;

  @NonNull
  public final Button btnSortInactive;

  @NonNull
  public final Button btnSortSubmissions;

  @NonNull
  public final TextView statActiveAgents;

  @NonNull
  public final TextView statAvgSubmissions;

  @NonNull
  public final TextView statAvgSyncRate;

  @NonNull
  public final TextView statInactiveAgents;

  @NonNull
  public final TextView statTotalAgents;

  /**
   * Private: the only caller is bind, so all ten references are set, non-null and final for the
   * binding's life.
   */
  private FragmentAgentPerformanceBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView agentsPerformanceList, @NonNull Button btnSortActivity,
      @NonNull Button btnSortInactive, @NonNull Button btnSortSubmissions,
      @NonNull TextView statActiveAgents, @NonNull TextView statAvgSubmissions,
      @NonNull TextView statAvgSyncRate, @NonNull TextView statInactiveAgents,
      @NonNull TextView statTotalAgents) {
    this.rootView = rootView;
    this.agentsPerformanceList = agentsPerformanceList;
    this.btnSortActivity = btnSortActivity;
    this.btnSortInactive = btnSortInactive;
    this.btnSortSubmissions = btnSortSubmissions;
    this.statActiveAgents = statActiveAgents;
    this.statAvgSubmissions = statAvgSubmissions;
    this.statAvgSyncRate = statAvgSyncRate;
    this.statInactiveAgents = statInactiveAgents;
    this.statTotalAgents = statTotalAgents;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAgentPerformanceBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is neither attached nor given layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAgentPerformanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false. With a non-null parent the inflater still derives the root's
    // layout parameters from it, and the view is attached at most once, below.
    View root = inflater.inflate(R.layout.fragment_agent_performance, parent, false);
    if (attachToParent) {
      // This branch needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAgentPerformanceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block lets any failed lookup jump past the constructor to the throw. id is
    // reassigned before each search, so at the jump it identifies the view that was missing.
    missingId: {
      id = R.id.agents_performance_list;
      RecyclerView agentsPerformanceList = ViewBindings.findChildViewById(rootView, id);
      if (agentsPerformanceList == null) {
        break missingId;
      }

      id = R.id.btn_sort_activity;
      Button btnSortActivity = ViewBindings.findChildViewById(rootView, id);
      if (btnSortActivity == null) {
        break missingId;
      }

      id = R.id.btn_sort_inactive;
      Button btnSortInactive = ViewBindings.findChildViewById(rootView, id);
      if (btnSortInactive == null) {
        break missingId;
      }

      id = R.id.btn_sort_submissions;
      Button btnSortSubmissions = ViewBindings.findChildViewById(rootView, id);
      if (btnSortSubmissions == null) {
        break missingId;
      }

      id = R.id.stat_active_agents;
      TextView statActiveAgents = ViewBindings.findChildViewById(rootView, id);
      if (statActiveAgents == null) {
        break missingId;
      }

      id = R.id.stat_avg_submissions;
      TextView statAvgSubmissions = ViewBindings.findChildViewById(rootView, id);
      if (statAvgSubmissions == null) {
        break missingId;
      }

      id = R.id.stat_avg_sync_rate;
      TextView statAvgSyncRate = ViewBindings.findChildViewById(rootView, id);
      if (statAvgSyncRate == null) {
        break missingId;
      }

      id = R.id.stat_inactive_agents;
      TextView statInactiveAgents = ViewBindings.findChildViewById(rootView, id);
      if (statInactiveAgents == null) {
        break missingId;
      }

      id = R.id.stat_total_agents;
      TextView statTotalAgents = ViewBindings.findChildViewById(rootView, id);
      if (statTotalAgents == null) {
        break missingId;
      }

      // Reached only if all nine lookups returned non-null. A root that is not a LinearLayout
      // fails here with ClassCastException.
      return new FragmentAgentPerformanceBinding((LinearLayout) rootView, agentsPerformanceList,
          btnSortActivity, btnSortInactive, btnSortSubmissions, statActiveAgents,
          statAvgSubmissions, statAvgSyncRate, statInactiveAgents, statTotalAgents);
    }
    // The message reads, for example, "Missing required view with ID:
    // com.ralrivo.karabayani:id/stat_total_agents".
    String missingId = rootView.getResources().getResourceName(id);
    // A layout that lacks a required view therefore fails at bind time instead of leaving a null
    // field for later use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
