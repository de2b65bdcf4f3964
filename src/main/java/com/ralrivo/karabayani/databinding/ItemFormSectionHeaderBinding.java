/*
 * Holds typed references to the views of the item_form_section_header layout: a MaterialCardView
 * root carrying a color bar and five text views. The inflate methods create the card and pass it
 * to bind. bind casts the root first, then looks up the six children in a fixed order. Only when
 * all six are found does it build the binding; the first missing id ends in a NullPointerException
 * naming that id.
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

public final class ItemFormSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Taken from the root cast rather than a child lookup, so it and getRoot return the same card.
   */
  @NonNull
  public final MaterialCardView cardSection;

  /**
   * Typed as plain View, so a view of any class under this id passes the lookup.
   */
  @NonNull
  public final View sectionColorBar;

  @NonNull
  public final TextView tvCampaignName;

  @NonNull
  public final TextView tvFormsCount;

  @NonNull
  public final TextView tvGroupCode;

  @NonNull
  public final TextView tvSectionBadge;

  @NonNull
  public final TextView tvSubmissionsCount;

  private ItemFormSectionHeaderBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardSection, @NonNull View sectionColorBar,
      @NonNull TextView tvCampaignName, @NonNull TextView tvFormsCount,
      @NonNull TextView tvGroupCode, @NonNull TextView tvSectionBadge,
      @NonNull TextView tvSubmissionsCount) {
    this.rootView = rootView;
    this.cardSection = cardSection;
    this.sectionColorBar = sectionColorBar;
    this.tvCampaignName = tvCampaignName;
    this.tvFormsCount = tvFormsCount;
    this.tvGroupCode = tvGroupCode;
    this.tvSectionBadge = tvSectionBadge;
    this.tvSubmissionsCount = tvSubmissionsCount;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the card gets no layout parameters from the inflater and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFormSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the card; attaching is done by
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_form_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormSectionHeaderBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // Cast before any lookup, so a root that is not a MaterialCardView throws ClassCastException
      // before any id is checked.
      MaterialCardView cardSection = (MaterialCardView) rootView;

      id = R.id.sectionColorBar;
      View sectionColorBar = ViewBindings.findChildViewById(rootView, id);
      if (sectionColorBar == null) {
        break missingId;
      }

      id = R.id.tvCampaignName;
      TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
      if (tvCampaignName == null) {
        break missingId;
      }

      id = R.id.tvFormsCount;
      TextView tvFormsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFormsCount == null) {
        break missingId;
      }

      id = R.id.tvGroupCode;
      TextView tvGroupCode = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupCode == null) {
        break missingId;
      }

      id = R.id.tvSectionBadge;
      TextView tvSectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionBadge == null) {
        break missingId;
      }

      id = R.id.tvSubmissionsCount;
      TextView tvSubmissionsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSubmissionsCount == null) {
        break missingId;
      }

      // Every lookup above returned non-null to reach this line.
      return new ItemFormSectionHeaderBinding((MaterialCardView) rootView, cardSection,
          sectionColorBar, tvCampaignName, tvFormsCount, tvGroupCode, tvSectionBadge,
          tvSubmissionsCount);
    }
    // The failed id is resolved to its full resource name only on this path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
