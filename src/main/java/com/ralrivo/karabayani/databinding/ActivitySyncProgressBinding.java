/*
 * Holds typed references to the views of the activity_sync_progress layout, whose root is a
 * LinearLayout. It covers a progress indicator, status and error texts, three status icons with
 * their count and name texts, an error card and two buttons. Both inflate methods end in bind,
 * which resolves all twelve children by id and hands them with the root to the private
 * constructor. No view is optional, so bind either returns a fully populated binding or throws,
 * and the public fields never need null checks.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.ralrivo.karabayani.R;

public final class ActivitySyncProgressBinding implements ViewBinding {
  /**
   * The view given to bind, narrowed to LinearLayout; getRoot returns it with that type, so
   * callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnGoToDashboard;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final MaterialCardView cardError;

  @NonNull
  public final ImageView ivAgentsStatus;

  @NonNull
  public final ImageView ivCampaignStatus;

  @NonNull
  public final ImageView ivFormsStatus;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final TextView tvAgentsCount;

  @NonNull
  public final TextView tvCampaignName;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvFormsCount;

  @NonNull
  public final TextView tvStatus;

  /**
   * Called only from bind once all twelve lookups have succeeded, so every field assigned here is
   * non-null.
   */
  private ActivitySyncProgressBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGoToDashboard, @NonNull MaterialButton btnRetry,
      @NonNull MaterialCardView cardError, @NonNull ImageView ivAgentsStatus,
      @NonNull ImageView ivCampaignStatus, @NonNull ImageView ivFormsStatus,
      @NonNull CircularProgressIndicator progressIndicator, @NonNull TextView tvAgentsCount,
      @NonNull TextView tvCampaignName, @NonNull TextView tvError, @NonNull TextView tvFormsCount,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnGoToDashboard = btnGoToDashboard;
    this.btnRetry = btnRetry;
    this.cardError = cardError;
    this.ivAgentsStatus = ivAgentsStatus;
    this.ivCampaignStatus = ivCampaignStatus;
    this.ivFormsStatus = ivFormsStatus;
    this.progressIndicator = progressIndicator;
    this.tvAgentsCount = tvAgentsCount;
    this.tvCampaignName = tvCampaignName;
    this.tvError = tvError;
    this.tvFormsCount = tvFormsCount;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the caller must place the returned root itself.
   */
  @NonNull
  public static ActivitySyncProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater but attach is always false there, so the parent only shapes
   * the root's layout params. Attaching, when requested, is a separate addView. With
   * attachToParent true, parent must not be null, or addView throws NullPointerException.
   */
  @NonNull
  public static ActivitySyncProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sync_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the children in declaration order; the first missing one ends the labeled block with id
   * still set to it. For example, a tree lacking both btnRetry and tvStatus reports btnRetry,
   * because it is looked up second and tvStatus last.
   */
  @NonNull
  public static ActivitySyncProgressBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.btnGoToDashboard;
      MaterialButton btnGoToDashboard = ViewBindings.findChildViewById(rootView, id);
      if (btnGoToDashboard == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.cardError;
      MaterialCardView cardError = ViewBindings.findChildViewById(rootView, id);
      if (cardError == null) {
        break missingId;
      }

      id = R.id.ivAgentsStatus;
      ImageView ivAgentsStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivAgentsStatus == null) {
        break missingId;
      }

      id = R.id.ivCampaignStatus;
      ImageView ivCampaignStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivCampaignStatus == null) {
        break missingId;
      }

      id = R.id.ivFormsStatus;
      ImageView ivFormsStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivFormsStatus == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.tvAgentsCount;
      TextView tvAgentsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAgentsCount == null) {
        break missingId;
      }

      id = R.id.tvCampaignName;
      TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignName == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvFormsCount;
      TextView tvFormsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFormsCount == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. A root of another type with all twelve
      // children present throws ClassCastException here rather than the missing-view error.
      return new ActivitySyncProgressBinding((LinearLayout) rootView, btnGoToDashboard, btnRetry,
          cardError, ivAgentsStatus, ivCampaignStatus, ivFormsStatus, progressIndicator,
          tvAgentsCount, tvCampaignName, tvError, tvFormsCount, tvStatus);
    }
    // Only reached via break, so id holds the missing view's id; getResourceName supplies its full
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
