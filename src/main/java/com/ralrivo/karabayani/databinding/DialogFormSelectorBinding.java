/*
 * Typed view references for the form selector dialog from R.layout.dialog_form_selector, with the
 * same flow as the other bindings: inflate creates the tree, bind finds the six required children
 * beneath the root, and the private constructor stores them. A missing child makes bind throw with
 * that view's resource name instead of returning.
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

public final class DialogFormSelectorBinding implements ViewBinding {
  /**
   * The dialog root, exposed by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * View fields are set once from bind's lookups and are never null on a built instance.
   */
  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final ImageView ivDialogIcon;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final RecyclerView rvForms;

  @NonNull
  public final TextView tvDialogSubtitle;

  @NonNull
  public final TextView tvDialogTitle;

  private DialogFormSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull ImageView ivDialogIcon,
      @NonNull LinearLayout layoutEmpty, @NonNull RecyclerView rvForms,
      @NonNull TextView tvDialogSubtitle, @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.ivDialogIcon = ivDialogIcon;
    this.layoutEmpty = layoutEmpty;
    this.rvForms = rvForms;
    this.tvDialogSubtitle = tvDialogSubtitle;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogFormSelectorBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and does not attach, leaving placement of the root to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogFormSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root parent-derived layout params and
    // returns the root itself for bind.
    View root = inflater.inflate(R.layout.dialog_form_selector, parent, false);
    // Requires a non-null parent when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogFormSelectorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      // Lookups stop at the first missing id in this order; with rvForms and tvDialogTitle both
      // absent, rvForms is the one reported.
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

      id = R.id.rvForms;
      RecyclerView rvForms = ViewBindings.findChildViewById(rootView, id);
      if (rvForms == null) {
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

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new DialogFormSelectorBinding((LinearLayout) rootView, btnCancel, ivDialogIcon,
          layoutEmpty, rvForms, tvDialogSubtitle, tvDialogTitle);
    }
    // The resource name makes the message readable; the exception propagates out of bind and
    // inflate.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
