/*
 * Holds typed references to the views of the item_form_modern layout, a MaterialCardView with five
 * required children. The inflate methods create the card and pass it to bind. bind casts the root
 * and then looks up the children in a fixed order. It builds the binding only when all five are
 * present and otherwise throws a NullPointerException that names the first missing id.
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
import com.google.android.material.chip.Chip;
import com.ralrivo.karabayani.R;

public final class ItemFormModernBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Filled from the root cast in bind, so it is the same object getRoot returns.
   */
  @NonNull
  public final MaterialCardView cardForm;

  @NonNull
  public final TextView tvFormDescription;

  @NonNull
  public final TextView tvFormTitle;

  @NonNull
  public final TextView tvQuestionsCount;

  @NonNull
  public final TextView tvResponsesCount;

  /**
   * Declared as Chip, so the lookup in bind casts to Chip and a view of another class under this
   * id throws ClassCastException.
   */
  @NonNull
  public final Chip tvStatus;

  private ItemFormModernBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardForm, @NonNull TextView tvFormDescription,
      @NonNull TextView tvFormTitle, @NonNull TextView tvQuestionsCount,
      @NonNull TextView tvResponsesCount, @NonNull Chip tvStatus) {
    this.rootView = rootView;
    this.cardForm = cardForm;
    this.tvFormDescription = tvFormDescription;
    this.tvFormTitle = tvFormTitle;
    this.tvQuestionsCount = tvQuestionsCount;
    this.tvResponsesCount = tvResponsesCount;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormModernBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; the card is added by hand so the
   * returned binding wraps the card, not parent.
   */
  @NonNull
  public static ItemFormModernBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_form_modern, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormModernBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root that is not a MaterialCardView fails at once
      // with ClassCastException.
      MaterialCardView cardForm = (MaterialCardView) rootView;

      id = R.id.tvFormDescription;
      TextView tvFormDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvFormDescription == null) {
        break missingId;
      }

      id = R.id.tvFormTitle;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      id = R.id.tvQuestionsCount;
      TextView tvQuestionsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionsCount == null) {
        break missingId;
      }

      id = R.id.tvResponsesCount;
      TextView tvResponsesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResponsesCount == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      Chip tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      return new ItemFormModernBinding((MaterialCardView) rootView, cardForm, tvFormDescription,
          tvFormTitle, tvQuestionsCount, tvResponsesCount, tvStatus);
    }
    // Only reached through a break, with id naming the first of the five lookups that returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
