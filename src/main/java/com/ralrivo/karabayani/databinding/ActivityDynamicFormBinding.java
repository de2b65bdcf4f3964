/*
 * Holds typed references to the views of the activity_dynamic_form layout, so callers can reach
 * them without their own id lookups. Either inflate builds the view tree from the layout resource
 * and hands its top view to bind. bind looks up eighteen child views by id in a fixed order and
 * then either builds the binding from all of them or throws, naming the first id it could not
 * find. Every field is final and is set only by the private constructor, which only bind calls, so
 * a binding never holds a partial set of views.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * Implementing ViewBinding lets code that only knows the interface reach the layout's top view
 * through getRoot. Instances can only come from bind, directly or through inflate.
 */
public final class ActivityDynamicFormBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, so the top view cannot be swapped after
   * construction.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final MaterialCardView cardHeader;

  @NonNull
  public final MaterialCardView cardSidebar;

  @NonNull
  public final LinearLayout formContainer;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvFormDescription;

  @NonNull
  public final TextView tvFormTitle;

  @NonNull
  public final TextView tvLoadingMessage;

  @NonNull
  public final TextView tvProgressLabel;

  @NonNull
  public final TextView tvProgressPercent;

  @NonNull
  public final TextView tvQuestionsCount;

  @NonNull
  public final TextView tvRequiredCount;

  @NonNull
  public final TextView tvSidebarInfo;

  private ActivityDynamicFormBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull MaterialButton btnSubmit,
      @NonNull MaterialCardView cardHeader, @NonNull MaterialCardView cardSidebar,
      @NonNull LinearLayout formContainer, @NonNull FrameLayout loadingOverlay,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout progressContainer,
      @NonNull NestedScrollView scrollView, @NonNull Toolbar toolbar,
      @NonNull TextView tvFormDescription, @NonNull TextView tvFormTitle,
      @NonNull TextView tvLoadingMessage, @NonNull TextView tvProgressLabel,
      @NonNull TextView tvProgressPercent, @NonNull TextView tvQuestionsCount,
      @NonNull TextView tvRequiredCount, @NonNull TextView tvSidebarInfo) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.btnSubmit = btnSubmit;
    this.cardHeader = cardHeader;
    this.cardSidebar = cardSidebar;
    this.formContainer = formContainer;
    this.loadingOverlay = loadingOverlay;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.tvFormDescription = tvFormDescription;
    this.tvFormTitle = tvFormTitle;
    this.tvLoadingMessage = tvLoadingMessage;
    this.tvProgressLabel = tvProgressLabel;
    this.tvProgressPercent = tvProgressPercent;
    this.tvQuestionsCount = tvQuestionsCount;
    this.tvRequiredCount = tvRequiredCount;
    this.tvSidebarInfo = tvSidebarInfo;
  }

  /**
   * Returns the exact view that bind received, already narrowed to CoordinatorLayout by the cast
   * in bind.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout_ attributes on the XML root have no container to be resolved
   * against, and nothing is attached; the caller places the returned root itself.
   */
  @NonNull
  public static ActivityDynamicFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDynamicFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params that suit
    // parent while still returning the layout's own top view rather than parent. That top view is
    // what bind needs to search.
    View root = inflater.inflate(R.layout.activity_dynamic_form, parent, false);
    // Calling with attachToParent true and a null parent dereferences null on the next line and
    // throws NullPointerException before any lookup runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated copy of this layout. It searches the views under rootView for
   * each required id, one after another, and returns only when all eighteen are found; it never
   * returns null.
   */
  @NonNull
  public static ActivityDynamicFormBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Leaving this labeled block early means a lookup failed, and at that point id still holds the
    // one that failed. Only the final return inside the block avoids the throw below.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.cardHeader;
      MaterialCardView cardHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardHeader == null) {
        break missingId;
      }

      id = R.id.cardSidebar;
      MaterialCardView cardSidebar = ViewBindings.findChildViewById(rootView, id);
      if (cardSidebar == null) {
        break missingId;
      }

      id = R.id.formContainer;
      LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressContainer;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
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

      id = R.id.tvLoadingMessage;
      TextView tvLoadingMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadingMessage == null) {
        break missingId;
      }

      id = R.id.tvProgressLabel;
      TextView tvProgressLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressLabel == null) {
        break missingId;
      }

      id = R.id.tvProgressPercent;
      TextView tvProgressPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressPercent == null) {
        break missingId;
      }

      id = R.id.tvQuestionsCount;
      TextView tvQuestionsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvQuestionsCount == null) {
        break missingId;
      }

      id = R.id.tvRequiredCount;
      TextView tvRequiredCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRequiredCount == null) {
        break missingId;
      }

      id = R.id.tvSidebarInfo;
      TextView tvSidebarInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvSidebarInfo == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a CoordinatorLayout; any other root type
      // throws ClassCastException here, after every child has been found.
      return new ActivityDynamicFormBinding((CoordinatorLayout) rootView, appBarLayout, btnSubmit,
          cardHeader, cardSidebar, formContainer, loadingOverlay, progressBar, progressContainer,
          scrollView, toolbar, tvFormDescription, tvFormTitle, tvLoadingMessage, tvProgressLabel,
          tvProgressPercent, tvQuestionsCount, tvRequiredCount, tvSidebarInfo);
    }
    // For example, if appBarLayout is found but btnSubmit and toolbar are both absent, the break
    // happens with id equal to R.id.btnSubmit. The message then ends with a name in the
    // package:type/entry form, such as com.ralrivo.karabayani:id/btnSubmit, and toolbar is never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
