/*
 * Holds typed references to the views of the activity_submission_detail layout so a caller can
 * reach them without its own lookups. A caller either inflates the layout through one of the
 * inflate methods or hands an existing root to bind. Both routes end in bind, which finds eight
 * child views by id and passes them with the root to the private constructor. All eight references
 * are required, so bind either returns a complete binding or throws before any instance exists.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.ralrivo.karabayani.R;

public final class ActivitySubmissionDetailBinding implements ViewBinding {
  /**
   * The view given to bind, narrowed to CoordinatorLayout and handed out by getRoot.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout containerFields;

  @NonNull
  public final ExtendedFloatingActionButton fabDelete;

  @NonNull
  public final ExtendedFloatingActionButton fabEdit;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvCollectedAt;

  @NonNull
  public final TextView tvFormTitle;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvSyncStatus;

  private ActivitySubmissionDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout containerFields, @NonNull ExtendedFloatingActionButton fabDelete,
      @NonNull ExtendedFloatingActionButton fabEdit, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvCollectedAt, @NonNull TextView tvFormTitle, @NonNull TextView tvLocation,
      @NonNull TextView tvSyncStatus) {
    this.rootView = rootView;
    this.containerFields = containerFields;
    this.fabDelete = fabDelete;
    this.fabEdit = fabEdit;
    this.toolbar = toolbar;
    this.tvCollectedAt = tvCollectedAt;
    this.tvFormTitle = tvFormTitle;
    this.tvLocation = tvLocation;
    this.tvSyncStatus = tvSyncStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the returned root is detached until the caller
   * places it.
   */
  @NonNull
  public static ActivitySubmissionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater but attach is always false there, so the parent only shapes
   * the root's layout params. The attach, when asked for, is a separate addView. With
   * attachToParent true, parent must not be null, or addView throws NullPointerException.
   */
  @NonNull
  public static ActivitySubmissionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_submission_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the eight children in declaration order and jumps out of the labeled block at the first
   * one not found. A tree holding all eight under a root that is not a CoordinatorLayout fails at
   * the cast with ClassCastException instead.
   */
  @NonNull
  public static ActivitySubmissionDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.containerFields;
      LinearLayout containerFields = ViewBindings.findChildViewById(rootView, id);
      if (containerFields == null) {
        break missingId;
      }

      id = R.id.fabDelete;
      ExtendedFloatingActionButton fabDelete = ViewBindings.findChildViewById(rootView, id);
      if (fabDelete == null) {
        break missingId;
      }

      id = R.id.fabEdit;
      ExtendedFloatingActionButton fabEdit = ViewBindings.findChildViewById(rootView, id);
      if (fabEdit == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvCollectedAt;
      TextView tvCollectedAt = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectedAt == null) {
        break missingId;
      }

      id = R.id.tvFormTitle;
      TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitle == null) {
        break missingId;
      }

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      return new ActivitySubmissionDetailBinding((CoordinatorLayout) rootView, containerFields,
          fabDelete, fabEdit, toolbar, tvCollectedAt, tvFormTitle, tvLocation, tvSyncStatus);
    }
    // Reached only through a break, so id still holds the first missing view's id. getResourceName
    // turns that number into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
