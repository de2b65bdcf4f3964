/*
 * Holds typed references to the views of the item_form_manager layout, whose root is a
 * MaterialCardView. Both inflate methods create the card and hand it to bind. bind can also be
 * called directly on a card that is already inflated, such as a recycled list row. bind looks up
 * twenty required children by id in a fixed order and calls the private constructor only when
 * every one is found; the first absent id ends the lookups with a NullPointerException. Each field
 * is final and set once, so the binding keeps pointing at the same views for its whole life.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * Implements ViewBinding, so code written against that interface can reach the card through
 * getRoot without knowing this layout's children.
 */
public final class ItemFormManagerBinding implements ViewBinding {
  /**
   * Set from the same cast as cardForm in bind, so both fields always refer to one card.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout badgeCollects;

  @NonNull
  public final LinearLayout badgePriority;

  @NonNull
  public final LinearLayout badgeQuestions;

  @NonNull
  public final LinearLayout badgeStatus;

  @NonNull
  public final MaterialButton btnCollect;

  @NonNull
  public final ImageButton btnMenu;

  @NonNull
  public final MaterialCardView cardForm;

  @NonNull
  public final ImageView ivPriorityIcon;

  @NonNull
  public final ImageView ivStatusIcon;

  @NonNull
  public final LinearLayout layoutAssignment;

  @NonNull
  public final LinearLayout layoutInstructions;

  @NonNull
  public final TextView tvCollectCount;

  @NonNull
  public final TextView tvDates;

  @NonNull
  public final TextView tvFormDescription;

  @NonNull
  public final TextView tvFormTitle;

  @NonNull
  public final TextView tvInstructions;

  @NonNull
  public final TextView tvPriority;

  @NonNull
  public final TextView tvQuestionsCount;

  @NonNull
  public final TextView tvQuota;

  @NonNull
  public final TextView tvStatus;

  /**
   * Typed only as View, so a view of any class under this id passes the lookup in bind.
   */
  @NonNull
  public final View viewPriorityStripe;

  /**
   * Private, so bind is the only caller and every argument has already passed its null check.
   */
  private ItemFormManagerBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout badgeCollects, @NonNull LinearLayout badgePriority,
      @NonNull LinearLayout badgeQuestions, @NonNull LinearLayout badgeStatus,
      @NonNull MaterialButton btnCollect, @NonNull ImageButton btnMenu,
      @NonNull MaterialCardView cardForm, @NonNull ImageView ivPriorityIcon,
      @NonNull ImageView ivStatusIcon, @NonNull LinearLayout layoutAssignment,
      @NonNull LinearLayout layoutInstructions, @NonNull TextView tvCollectCount,
      @NonNull TextView tvDates, @NonNull TextView tvFormDescription,
      @NonNull TextView tvFormTitle, @NonNull TextView tvInstructions,
      @NonNull TextView tvPriority, @NonNull TextView tvQuestionsCount, @NonNull TextView tvQuota,
      @NonNull TextView tvStatus, @NonNull View viewPriorityStripe) {
    this.rootView = rootView;
    this.badgeCollects = badgeCollects;
    this.badgePriority = badgePriority;
    this.badgeQuestions = badgeQuestions;
    this.badgeStatus = badgeStatus;
    this.btnCollect = btnCollect;
    this.btnMenu = btnMenu;
    this.cardForm = cardForm;
    this.ivPriorityIcon = ivPriorityIcon;
    this.ivStatusIcon = ivStatusIcon;
    this.layoutAssignment = layoutAssignment;
    this.layoutInstructions = layoutInstructions;
    this.tvCollectCount = tvCollectCount;
    this.tvDates = tvDates;
    this.tvFormDescription = tvFormDescription;
    this.tvFormTitle = tvFormTitle;
    this.tvInstructions = tvInstructions;
    this.tvPriority = tvPriority;
    this.tvQuestionsCount = tvQuestionsCount;
    this.tvQuota = tvQuota;
    this.tvStatus = tvStatus;
    this.viewPriorityStripe = viewPriorityStripe;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the inflater builds no layout parameters for the card and the card is
   * never attached; the container that later adds it supplies them.
   */
  @NonNull
  public static ItemFormManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false and adds the view by hand, because the inflater would
   * otherwise return parent instead of the card; parent still supplies layout parameters. When
   * attachToParent is true, parent must be non-null or addView throws a NullPointerException.
   */
  @NonNull
  public static ItemFormManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_form_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing child throws only once the card is
    // already inside parent.
    return bind(root);
  }

  /**
   * Works on any hierarchy that carries these ids, not only one made by inflate.
   */
  @NonNull
  public static ItemFormManagerBinding bind(@NonNull View rootView) {
    // The first missing child view leaves the block and is reported by its resource name.
    int id;
    // Lookups run in this fixed order, so when several views are missing only the earliest in this
    // sequence is reported. The message carries the full resource name, for example
    // "com.ralrivo.karabayani:id/tvQuota".
    missingId: {
      id = R.id.badgeCollects;
      // findChildViewById is generic, so its result is cast to LinearLayout at this assignment: a
      // view of another class under this id throws ClassCastException instead of reaching the
      // break.
      LinearLayout badgeCollects = ViewBindings.findChildViewById(rootView, id);
      if (badgeCollects == null) {
        break missingId;
      }

      id = R.id.badgePriority;
      LinearLayout badgePriority = ViewBindings.findChildViewById(rootView, id);
      if (badgePriority == null) {
        break missingId;
      }

      id = R.id.badgeQuestions;
      LinearLayout badgeQuestions = ViewBindings.findChildViewById(rootView, id);
      if (badgeQuestions == null) {
        break missingId;
      }

      id = R.id.badgeStatus;
      LinearLayout badgeStatus = ViewBindings.findChildViewById(rootView, id);
      if (badgeStatus == null) {
        break missingId;
      }

      id = R.id.btnCollect;
      MaterialButton btnCollect = ViewBindings.findChildViewById(rootView, id);
      if (btnCollect == null) {
        break missingId;
      }

      id = R.id.btnMenu;
      ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      // cardForm is the root itself, not a child, so it needs no lookup and can never be the id
      // named in the error; a root of another class throws ClassCastException here, after the six
      // lookups above.
      MaterialCardView cardForm = (MaterialCardView) rootView;

      id = R.id.ivPriorityIcon;
      ImageView ivPriorityIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPriorityIcon == null) {
        break missingId;
      }

      id = R.id.ivStatusIcon;
      ImageView ivStatusIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivStatusIcon == null) {
        break missingId;
      }

      id = R.id.layoutAssignment;
      LinearLayout layoutAssignment = ViewBindings.findChildViewById(rootView, id);
      if (layoutAssignment == null) {
        break missingId;
      }

      id = R.id.layoutInstructions;
      LinearLayout layoutInstructions = ViewBindings.findChildViewById(rootView, id);
      if (layoutInstructions == null) {
        break missingId;
      }

      id = R.id.tvCollectCount;
      TextView tvCollectCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCollectCount == null) {
        break missingId;
      }

      id = R.id.tvDates;
      TextView tvDates = ViewBindings.findChildViewById(rootView, id);
      if (tvDates == null) {
        break missingId;
      }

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

      id = R.id.tvInstructions;
      TextView tvInstructions = ViewBindings.findChildViewById(rootView, id);
      if (tvInstructions == null) {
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

      id = R.id.tvQuota;
      TextView tvQuota = ViewBindings.findChildViewById(rootView, id);
      if (tvQuota == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.viewPriorityStripe;
      View viewPriorityStripe = ViewBindings.findChildViewById(rootView, id);
      if (viewPriorityStripe == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned non-null; the root is cast again for
      // rootView, giving the same object as cardForm.
      return new ItemFormManagerBinding((MaterialCardView) rootView, badgeCollects, badgePriority,
          badgeQuestions, badgeStatus, btnCollect, btnMenu, cardForm, ivPriorityIcon, ivStatusIcon,
          layoutAssignment, layoutInstructions, tvCollectCount, tvDates, tvFormDescription,
          tvFormTitle, tvInstructions, tvPriority, tvQuestionsCount, tvQuota, tvStatus,
          viewPriorityStripe);
    }
    // id still holds the value set just before the failed lookup, and its name is resolved only on
    // this path, so a successful bind does no resource lookup.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so callers of bind and inflate need no throws clause or try block.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
