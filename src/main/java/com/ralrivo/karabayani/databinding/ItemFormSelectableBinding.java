/*
 * Holds typed references to the views of the item_form_selectable layout: a MaterialCardView root
 * holding a selection checkbox, an icon and five text views. The inflate methods create the card
 * and pass it to bind. bind casts the root and then looks up the seven children in a fixed order.
 * The binding is built only when all seven are found; otherwise the first missing id is reported
 * in a NullPointerException.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.ralrivo.karabayani.R;

public final class ItemFormSelectableBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * The root card itself, filled from the cast in bind, so it is the object getRoot returns.
   */
  @NonNull
  public final MaterialCardView cardForm;

  /**
   * Declared as MaterialCheckBox, so the lookup casts to that class and a plain CheckBox or other
   * view under this id throws ClassCastException.
   */
  @NonNull
  public final MaterialCheckBox cbSelectForm;

  @NonNull
  public final ImageView ivFormIcon;

  @NonNull
  public final TextView tvAlreadyDownloaded;

  @NonNull
  public final TextView tvFormDescription;

  @NonNull
  public final TextView tvFormName;

  @NonNull
  public final TextView tvPriority;

  @NonNull
  public final TextView tvQuestionsCount;

  private ItemFormSelectableBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView cardForm, @NonNull MaterialCheckBox cbSelectForm,
      @NonNull ImageView ivFormIcon, @NonNull TextView tvAlreadyDownloaded,
      @NonNull TextView tvFormDescription, @NonNull TextView tvFormName,
      @NonNull TextView tvPriority, @NonNull TextView tvQuestionsCount) {
    this.rootView = rootView;
    this.cardForm = cardForm;
    this.cbSelectForm = cbSelectForm;
    this.ivFormIcon = ivFormIcon;
    this.tvAlreadyDownloaded = tvAlreadyDownloaded;
    this.tvFormDescription = tvFormDescription;
    this.tvFormName = tvFormName;
    this.tvPriority = tvPriority;
    this.tvQuestionsCount = tvQuestionsCount;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormSelectableBinding inflate(@NonNull LayoutInflater inflater) {
    // Nothing is attached and no layout parameters come from a parent, since none is given.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFormSelectableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the card, not parent; when attachToParent
    // is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.item_form_selectable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormSelectableBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // The cast comes before any lookup, so a root of another class fails at once with
      // ClassCastException.
      MaterialCardView cardForm = (MaterialCardView) rootView;

      // When several ids are absent, only the earliest in this order is named, since the first
      // null ends the block.
      id = R.id.cbSelectForm;
      MaterialCheckBox cbSelectForm = ViewBindings.findChildViewById(rootView, id);
      if (cbSelectForm == null) {
        break missingId;
      }

      id = R.id.ivFormIcon;
      ImageView ivFormIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFormIcon == null) {
        break missingId;
      }

      id = R.id.tvAlreadyDownloaded;
      TextView tvAlreadyDownloaded = ViewBindings.findChildViewById(rootView, id);
      if (tvAlreadyDownloaded == null) {
        break missingId;
      }

      id = R.id.tvFormDescription;
      TextView tvFormDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvFormDescription == null) {
        break missingId;
      }

      id = R.id.tvFormName;
      TextView tvFormName = ViewBindings.findChildViewById(rootView, id);
      if (tvFormName == null) {
        break missingId;
      }

      id = R.id.tvPriority;
      TextView tvPriority = ViewBindings.findChildViewById(rootView, id);
      if (tvPriority == null) {
        break missingId;
      }

      id = R.id.tvQuestionsCount;
      TextView tvQuestionsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionsCount == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null; rootView and cardForm get the same
      // card.
      return new ItemFormSelectableBinding((MaterialCardView) rootView, cardForm, cbSelectForm,
          ivFormIcon, tvAlreadyDownloaded, tvFormDescription, tvFormName, tvPriority,
          tvQuestionsCount);
    }
    // id holds the lookup that failed; it is turned into a resource name only on this error path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
