/*
 * Binds the submission item R.layout.item_submission_role_aware: two MaterialButtons, a CheckBox
 * and four TextViews under a MaterialCardView root. inflate builds the tree and delegates to bind.
 * bind uses a labeled block in which each lookup either succeeds and continues or breaks out to
 * one shared throw. The binding is returned only from inside the block, so it is built only when
 * all seven views were found.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * View binding for {@link R.layout#item_submission_role_aware}.
 */
public final class ItemSubmissionRoleAwareBinding implements ViewBinding {
  /**
   * This field comes from casting the view passed to bind, so bind requires that view to be a
   * MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnSubmissionAction1;

  @NonNull
  public final MaterialButton btnSubmissionAction2;

  @NonNull
  public final CheckBox cbSubmissionSelect;

  @NonNull
  public final TextView submissionAgentName;

  @NonNull
  public final TextView submissionCollectedDate;

  @NonNull
  public final TextView submissionFormTitle;

  @NonNull
  public final TextView submissionSyncStatus;

  /**
   * The constructor is private, so bind is the only way to obtain a binding, and bind calls it
   * only after every lookup has passed.
   */
  private ItemSubmissionRoleAwareBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnSubmissionAction1, @NonNull MaterialButton btnSubmissionAction2,
      @NonNull CheckBox cbSubmissionSelect, @NonNull TextView submissionAgentName,
      @NonNull TextView submissionCollectedDate, @NonNull TextView submissionFormTitle,
      @NonNull TextView submissionSyncStatus) {
    this.rootView = rootView;
    this.btnSubmissionAction1 = btnSubmissionAction1;
    this.btnSubmissionAction2 = btnSubmissionAction2;
    this.cbSubmissionSelect = cbSubmissionSelect;
    this.submissionAgentName = submissionAgentName;
    this.submissionCollectedDate = submissionCollectedDate;
    this.submissionFormTitle = submissionFormTitle;
    this.submissionSyncStatus = submissionSyncStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSubmissionRoleAwareBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSubmissionRoleAwareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive layout params. Attaching is done afterwards with addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_submission_role_aware, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSubmissionRoleAwareBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id for the error message
    int id;
    // The return at the end of the block is its only normal exit; any break skips it and falls
    // through to the throw. For example, if btn_submission_action1 is found but
    // btn_submission_action2 is not, id holds R.id.btn_submission_action2 when the break runs.
    // That name ends up in the message, and the later views are never searched.
    missingId: {
      id = R.id.btn_submission_action1;
      MaterialButton btnSubmissionAction1 = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmissionAction1 == null) {
        break missingId;
      }

      id = R.id.btn_submission_action2;
      MaterialButton btnSubmissionAction2 = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmissionAction2 == null) {
        break missingId;
      }

      id = R.id.cb_submission_select;
      // The type is checked only by the implicit cast on assignment, so a non-CheckBox view with
      // this id throws ClassCastException rather than breaking out.
      CheckBox cbSubmissionSelect = ViewBindings.findChildViewById(rootView, id);
      if (cbSubmissionSelect == null) {
        break missingId;
      }

      id = R.id.submission_agent_name;
      TextView submissionAgentName = ViewBindings.findChildViewById(rootView, id);
      if (submissionAgentName == null) {
        break missingId;
      }

      id = R.id.submission_collected_date;
      TextView submissionCollectedDate = ViewBindings.findChildViewById(rootView, id);
      if (submissionCollectedDate == null) {
        break missingId;
      }

      id = R.id.submission_form_title;
      TextView submissionFormTitle = ViewBindings.findChildViewById(rootView, id);
      if (submissionFormTitle == null) {
        break missingId;
      }

      id = R.id.submission_sync_status;
      TextView submissionSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (submissionSyncStatus == null) {
        break missingId;
      }

      // The root is cast only after all seven lookups succeed, so a root of the wrong type fails
      // here.
      return new ItemSubmissionRoleAwareBinding((MaterialCardView) rootView, btnSubmissionAction1,
          btnSubmissionAction2, cbSubmissionSelect, submissionAgentName, submissionCollectedDate,
          submissionFormTitle, submissionSyncStatus);
    }
    // getResourceName turns the integer id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
