/*
 * Holds typed references to the views of the item_form_role_aware layout, a MaterialCardView root
 * with three action buttons, a title and a description. The inflate methods create the card and
 * pass it to bind. bind looks up the five children in a fixed order and builds the binding only
 * when all are found; the first missing id ends in a NullPointerException naming it.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * Exposes no separate field for the card; callers reach it only through getRoot.
 */
public final class ItemFormRoleAwareBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnFormAction1;

  @NonNull
  public final MaterialButton btnFormAction2;

  @NonNull
  public final MaterialButton btnFormAction3;

  @NonNull
  public final TextView formDescription;

  @NonNull
  public final TextView formTitle;

  private ItemFormRoleAwareBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnFormAction1, @NonNull MaterialButton btnFormAction2,
      @NonNull MaterialButton btnFormAction3, @NonNull TextView formDescription,
      @NonNull TextView formTitle) {
    this.rootView = rootView;
    this.btnFormAction1 = btnFormAction1;
    this.btnFormAction2 = btnFormAction2;
    this.btnFormAction3 = btnFormAction3;
    this.formDescription = formDescription;
    this.formTitle = formTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormRoleAwareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFormRoleAwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the card rather than parent; parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_form_role_aware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormRoleAwareBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block and is reported by its resource name.
    int id;
    missingId: {
      // These resource ids use underscores while the fields are camel case, so the error message
      // names the id, for example form_title, not the field.
      id = R.id.btn_form_action1;
      MaterialButton btnFormAction1 = ViewBindings.findChildViewById(rootView, id);
      if (btnFormAction1 == null) {
        break missingId;
      }

      id = R.id.btn_form_action2;
      MaterialButton btnFormAction2 = ViewBindings.findChildViewById(rootView, id);
      if (btnFormAction2 == null) {
        break missingId;
      }

      id = R.id.btn_form_action3;
      MaterialButton btnFormAction3 = ViewBindings.findChildViewById(rootView, id);
      if (btnFormAction3 == null) {
        break missingId;
      }

      id = R.id.form_description;
      TextView formDescription = ViewBindings.findChildViewById(rootView, id);
      if (formDescription == null) {
        break missingId;
      }

      id = R.id.form_title;
      TextView formTitle = ViewBindings.findChildViewById(rootView, id);
      if (formTitle == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a MaterialCardView throws
      // ClassCastException after all five children were found.
      return new ItemFormRoleAwareBinding((MaterialCardView) rootView, btnFormAction1,
          btnFormAction2, btnFormAction3, formDescription, formTitle);
    }
    // Reached only through a break; id holds the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
