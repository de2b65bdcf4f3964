/*
 * Holds typed references to the root LinearLayout and seven TextViews of the dialog_profile
 * layout, so callers can read and set those views without searching the hierarchy again. Both
 * inflate overloads parse R.layout.dialog_profile and pass the result to bind, and bind can also
 * be given a view inflated elsewhere. bind resolves every child by id and only then calls the
 * private constructor, so a built instance never holds a null view.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrivo.karabayani.R;

public final class DialogProfileBinding implements ViewBinding {
  /**
   * Exposed through getRoot. bind casts the given view to LinearLayout, so a layout whose root is
   * another type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvProfileCity;

  @NonNull
  public final TextView tvProfileDevice;

  @NonNull
  public final TextView tvProfileEmail;

  @NonNull
  public final TextView tvProfileLastSync;

  @NonNull
  public final TextView tvProfileName;

  @NonNull
  public final TextView tvProfilePhone;

  @NonNull
  public final TextView tvProfileRole;

  /**
   * Private, so instances come only from bind, after all seven lookups have returned non-null
   * views.
   */
  private DialogProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView tvProfileCity,
      @NonNull TextView tvProfileDevice, @NonNull TextView tvProfileEmail,
      @NonNull TextView tvProfileLastSync, @NonNull TextView tvProfileName,
      @NonNull TextView tvProfilePhone, @NonNull TextView tvProfileRole) {
    this.rootView = rootView;
    this.tvProfileCity = tvProfileCity;
    this.tvProfileDevice = tvProfileDevice;
    this.tvProfileEmail = tvProfileEmail;
    this.tvProfileLastSync = tvProfileLastSync;
    this.tvProfileName = tvProfileName;
    this.tvProfilePhone = tvProfilePhone;
    this.tvProfileRole = tvProfileRole;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is not attached, and its layout_ attributes from the XML are not
    // turned into layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false in every case and attaches separately below, so the parent
    // only builds the root's layout parameters and the view is added at most once.
    View root = inflater.inflate(R.layout.dialog_profile, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so when a lookup returns null the break leaves id
    // holding the first missing view; if tvProfileCity is found but tvProfileDevice is not, the
    // message names tvProfileDevice and the five later views are never searched.
    missingId: {
      id = R.id.tvProfileCity;
      TextView tvProfileCity = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileCity == null) {
        break missingId;
      }

      id = R.id.tvProfileDevice;
      TextView tvProfileDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileDevice == null) {
        break missingId;
      }

      id = R.id.tvProfileEmail;
      TextView tvProfileEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileEmail == null) {
        break missingId;
      }

      id = R.id.tvProfileLastSync;
      TextView tvProfileLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileLastSync == null) {
        break missingId;
      }

      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      id = R.id.tvProfilePhone;
      TextView tvProfilePhone = ViewBindings.findChildViewById(rootView, id);
      if (tvProfilePhone == null) {
        break missingId;
      }

      id = R.id.tvProfileRole;
      TextView tvProfileRole = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileRole == null) {
        break missingId;
      }

      return new DialogProfileBinding((LinearLayout) rootView, tvProfileCity, tvProfileDevice,
          tvProfileEmail, tvProfileLastSync, tvProfileName, tvProfilePhone, tvProfileRole);
    }
    // getResourceName turns the numeric id into its package:type/name text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
