/*
 * Wraps the dialog_select_form layout, whose LinearLayout root holds one RecyclerView and two
 * TextViews; bind finds each once by id and keeps it as a final field. Both inflate overloads
 * parse the layout and delegate to bind, which can also wrap a view inflated elsewhere.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrivo.karabayani.R;

public final class DialogSelectFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvForms;

  @NonNull
  public final TextView tvCampaignName;

  @NonNull
  public final TextView tvNoForms;

  /**
   * Private; only bind calls it, after all three lookups have returned non-null views.
   */
  private DialogSelectFormBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvForms,
      @NonNull TextView tvCampaignName, @NonNull TextView tvNoForms) {
    this.rootView = rootView;
    this.rvForms = rvForms;
    this.tvCampaignName = tvCampaignName;
    this.tvNoForms = tvNoForms;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSelectFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSelectFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root itself below, so the parent affects only the root's
    // layout parameters, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_select_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSelectFormBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks run rvForms, tvCampaignName, then tvNoForms; if rvForms exists but tvCampaignName
    // does not, id still holds R.id.tvCampaignName at the break and tvNoForms is never searched.
    missingId: {
      id = R.id.rvForms;
      RecyclerView rvForms = ViewBindings.findChildViewById(rootView, id);
      if (rvForms == null) {
        break missingId;
      }

      id = R.id.tvCampaignName;
      TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignName == null) {
        break missingId;
      }

      id = R.id.tvNoForms;
      TextView tvNoForms = ViewBindings.findChildViewById(rootView, id);
      if (tvNoForms == null) {
        break missingId;
      }

      // Throws ClassCastException here if the layout root is not a LinearLayout.
      return new DialogSelectFormBinding((LinearLayout) rootView, rvForms, tvCampaignName,
          tvNoForms);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
