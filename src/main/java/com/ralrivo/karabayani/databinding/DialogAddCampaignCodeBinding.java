/*
 * Binds the add-campaign-code dialog layout, whose only required child is etGroupCode, to typed
 * fields; inflate builds the tree from R.layout.dialog_add_campaign_code and hands its root to
 * bind, which returns the binding or throws naming the missing id.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.ralrivo.karabayani.R;

public final class DialogAddCampaignCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Text field found beneath the root; it is never null on a constructed binding because bind
   * checks it first.
   */
  @NonNull
  public final TextInputEditText etGroupCode;

  private DialogAddCampaignCodeBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etGroupCode) {
    this.rootView = rootView;
    this.etGroupCode = etGroupCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddCampaignCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddCampaignCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so the root keeps its layout params and the
    // returned view is the root itself, not the parent.
    View root = inflater.inflate(R.layout.dialog_add_campaign_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddCampaignCodeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.etGroupCode;
      TextInputEditText etGroupCode = ViewBindings.findChildViewById(rootView, id);
      if (etGroupCode == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; any other root class throws ClassCastException
      // here.
      return new DialogAddCampaignCodeBinding((LinearLayout) rootView, etGroupCode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
