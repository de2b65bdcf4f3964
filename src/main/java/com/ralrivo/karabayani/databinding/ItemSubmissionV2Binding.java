/*
 * Binds the compact submission item R.layout.item_submission_v2: three TextViews and a plain View
 * under a MaterialCardView root. inflate creates the tree and calls bind. bind looks up each view
 * in order inside a labeled block and breaks to one throw that names the first missing id.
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

/**
 * View binding for {@link R.layout#item_submission_v2}.
 */
public final class ItemSubmissionV2Binding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvFormName;

  @NonNull
  public final TextView tvStatusBadge;

  /**
   * This field is typed as a plain View, so any widget with this id satisfies the lookup.
   */
  @NonNull
  public final View viewStatus;

  private ItemSubmissionV2Binding(@NonNull MaterialCardView rootView, @NonNull TextView tvDate,
      @NonNull TextView tvFormName, @NonNull TextView tvStatusBadge, @NonNull View viewStatus) {
    this.rootView = rootView;
    this.tvDate = tvDate;
    this.tvFormName = tvFormName;
    this.tvStatusBadge = tvStatusBadge;
    this.viewStatus = viewStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubmissionV2Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubmissionV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching is done by addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_submission_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubmissionV2Binding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error message
    int id;
    // For example, if tvDate and tvFormName exist but tvStatusBadge does not, id is
    // R.id.tvStatusBadge when the break runs. The message names tvStatusBadge, and viewStatus is
    // never looked up.
    missingId: {
      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvFormName;
      TextView tvFormName = ViewBindings.findChildViewById(rootView, id);
      if (tvFormName == null) {
        break missingId;
      }

      id = R.id.tvStatusBadge;
      TextView tvStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusBadge == null) {
        break missingId;
      }

      id = R.id.viewStatus;
      View viewStatus = ViewBindings.findChildViewById(rootView, id);
      if (viewStatus == null) {
        break missingId;
      }

      // The cast runs after all four lookups succeed, so a root that is not a MaterialCardView
      // throws ClassCastException here.
      return new ItemSubmissionV2Binding((MaterialCardView) rootView, tvDate, tvFormName,
          tvStatusBadge, viewStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
