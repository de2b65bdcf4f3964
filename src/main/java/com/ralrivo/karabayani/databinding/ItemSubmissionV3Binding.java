/*
 * Binds the submission card R.layout.item_submission_v3: two MaterialButtons, an ImageView, a
 * LinearLayout, six TextViews and two plain Views under a MaterialCardView root. inflate builds
 * the tree from the layout and passes it to bind. bind resolves the twelve views in a fixed order
 * inside a labeled block, breaking to a shared throw on the first absent one, and builds the
 * holder only when all are present. No listeners are set here; the buttons are exposed as public
 * fields for the caller to wire on the returned binding.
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
import com.ralrivo.karabayani.R;

/**
 * View binding for {@link R.layout#item_submission_v3}.
 */
public final class ItemSubmissionV3Binding implements ViewBinding {
  /**
   * This field is obtained by casting the view passed to bind, so that view must be a
   * MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnSync;

  @NonNull
  public final MaterialButton btnView;

  @NonNull
  public final ImageView ivLocation;

  @NonNull
  public final LinearLayout layoutActions;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvFormName;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvStatusBadge;

  @NonNull
  public final TextView tvSubmissionId;

  @NonNull
  public final TextView tvTime;

  /**
   * This field and viewTimelineLine are typed as plain View, so a widget of any type with these
   * ids satisfies the lookups.
   */
  @NonNull
  public final View viewTimelineDot;

  @NonNull
  public final View viewTimelineLine;

  /**
   * The constructor is private, so a binding exists only after bind has found all twelve views.
   */
  private ItemSubmissionV3Binding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnSync, @NonNull MaterialButton btnView,
      @NonNull ImageView ivLocation, @NonNull LinearLayout layoutActions, @NonNull TextView tvDate,
      @NonNull TextView tvFormName, @NonNull TextView tvLocation, @NonNull TextView tvStatusBadge,
      @NonNull TextView tvSubmissionId, @NonNull TextView tvTime, @NonNull View viewTimelineDot,
      @NonNull View viewTimelineLine) {
    this.rootView = rootView;
    this.btnSync = btnSync;
    this.btnView = btnView;
    this.ivLocation = ivLocation;
    this.layoutActions = layoutActions;
    this.tvDate = tvDate;
    this.tvFormName = tvFormName;
    this.tvLocation = tvLocation;
    this.tvStatusBadge = tvStatusBadge;
    this.tvSubmissionId = tvSubmissionId;
    this.tvTime = tvTime;
    this.viewTimelineDot = viewTimelineDot;
    this.viewTimelineLine = viewTimelineLine;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubmissionV3Binding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root has no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubmissionV3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater derive layout params, but attaching is left to addView.
    // That call needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_submission_v3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubmissionV3Binding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error message
    int id;
    // Each lookup sets id first, so a break carries the missing view's id to the throw. For
    // example, if btnSync and btnView are found but ivLocation is not, id equals R.id.ivLocation
    // at the break, so the message names ivLocation. The remaining nine views are not searched.
    missingId: {
      id = R.id.btnSync;
      MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnView;
      MaterialButton btnView = ViewBindings.findChildViewById(rootView, id);
      if (btnView == null) {
        break missingId;
      }

      id = R.id.ivLocation;
      ImageView ivLocation = ViewBindings.findChildViewById(rootView, id);
      if (ivLocation == null) {
        break missingId;
      }

      id = R.id.layoutActions;
      // findChildViewById is generic, so the LinearLayout type is enforced only by the cast on
      // assignment. A view of another type with this id throws ClassCastException instead of
      // breaking out.
      LinearLayout layoutActions = ViewBindings.findChildViewById(rootView, id);
      if (layoutActions == null) {
        break missingId;
      }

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

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tvStatusBadge;
      TextView tvStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvStatusBadge == null) {
        break missingId;
      }

      id = R.id.tvSubmissionId;
      TextView tvSubmissionId = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmissionId == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.viewTimelineDot;
      View viewTimelineDot = ViewBindings.findChildViewById(rootView, id);
      if (viewTimelineDot == null) {
        break missingId;
      }

      id = R.id.viewTimelineLine;
      View viewTimelineLine = ViewBindings.findChildViewById(rootView, id);
      if (viewTimelineLine == null) {
        break missingId;
      }

      // The root is cast only after every lookup has succeeded, so a root of the wrong type fails
      // here rather than earlier.
      return new ItemSubmissionV3Binding((MaterialCardView) rootView, btnSync, btnView, ivLocation,
          layoutActions, tvDate, tvFormName, tvLocation, tvStatusBadge, tvSubmissionId, tvTime,
          viewTimelineDot, viewTimelineLine);
    }
    // The integer id is turned into its full resource name, so the message identifies the missing
    // view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
