/*
 * Holds typed references to the views of the activity_dynamic_form_premium layout, which adds a
 * bottom action bar, a header toggle, a colour strip, a zone warning banner and more progress and
 * count text views to the plain form screen. inflate turns the layout resource into a view tree
 * and passes its top view to bind. bind resolves thirty child views by id, one at a time in
 * alphabetical id order. It returns a binding only when every one is present and otherwise throws
 * with the first missing id. All fields are final and filled once by the private constructor, so
 * callers can read them without null checks.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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
 * Exposes the layout's top view through getRoot, as ViewBinding requires. The private constructor
 * leaves bind, directly or through inflate, as the only way to get an instance.
 */
public final class ActivityDynamicFormPremiumBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout because bind casts the view it is given to that type before
   * construction.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appBarLayout;

  @NonNull
  public final MaterialCardView bottomActionBar;

  @NonNull
  public final ImageButton btnFormTheme;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final ImageButton btnToggleHeader;

  /**
   * Declared as TextView even though its id starts with btn, so the layout only has to supply a
   * TextView or a subclass here. Click handling, if any, must be set on this field by the caller.
   */
  @NonNull
  public final TextView btnZoneViewMap;

  @NonNull
  public final MaterialCardView cardHeader;

  @NonNull
  public final ProgressBar circularProgressBar;

  @NonNull
  public final LinearLayout formContainer;

  /**
   * Declared as plain View, so any view type with this id satisfies the lookup. Only View methods
   * such as visibility or background calls are available on it without a cast.
   */
  @NonNull
  public final View headerColorBar;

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
  public final TextView tvBottomProgress;

  @NonNull
  public final TextView tvBottomStatus;

  @NonNull
  public final TextView tvFilledCount;

  @NonNull
  public final TextView tvFormDescription;

  @NonNull
  public final TextView tvFormTitle;

  @NonNull
  public final TextView tvFormTitleHeader;

  @NonNull
  public final TextView tvLoadingMessage;

  @NonNull
  public final TextView tvProgressLabel;

  @NonNull
  public final TextView tvProgressPercent;

  @NonNull
  public final TextView tvQuestionsCount;

  @NonNull
  public final TextView tvRequiredBadge;

  @NonNull
  public final TextView tvRequiredCount;

  @NonNull
  public final TextView tvTotalQuestions;

  @NonNull
  public final TextView tvZoneWarningText;

  @NonNull
  public final LinearLayout zoneWarningBanner;

  private ActivityDynamicFormPremiumBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appBarLayout, @NonNull MaterialCardView bottomActionBar,
      @NonNull ImageButton btnFormTheme, @NonNull MaterialButton btnSubmit,
      @NonNull ImageButton btnToggleHeader, @NonNull TextView btnZoneViewMap,
      @NonNull MaterialCardView cardHeader, @NonNull ProgressBar circularProgressBar,
      @NonNull LinearLayout formContainer, @NonNull View headerColorBar,
      @NonNull FrameLayout loadingOverlay, @NonNull ProgressBar progressBar,
      @NonNull LinearLayout progressContainer, @NonNull NestedScrollView scrollView,
      @NonNull Toolbar toolbar, @NonNull TextView tvBottomProgress, @NonNull TextView tvBottomStatus,
      @NonNull TextView tvFilledCount, @NonNull TextView tvFormDescription,
      @NonNull TextView tvFormTitle, @NonNull TextView tvFormTitleHeader,
      @NonNull TextView tvLoadingMessage, @NonNull TextView tvProgressLabel,
      @NonNull TextView tvProgressPercent, @NonNull TextView tvQuestionsCount,
      @NonNull TextView tvRequiredBadge, @NonNull TextView tvRequiredCount,
      @NonNull TextView tvTotalQuestions, @NonNull TextView tvZoneWarningText,
      @NonNull LinearLayout zoneWarningBanner) {
    this.rootView = rootView;
    this.appBarLayout = appBarLayout;
    this.bottomActionBar = bottomActionBar;
    this.btnFormTheme = btnFormTheme;
    this.btnSubmit = btnSubmit;
    this.btnToggleHeader = btnToggleHeader;
    this.btnZoneViewMap = btnZoneViewMap;
    this.cardHeader = cardHeader;
    this.circularProgressBar = circularProgressBar;
    this.formContainer = formContainer;
    this.headerColorBar = headerColorBar;
    this.loadingOverlay = loadingOverlay;
    this.progressBar = progressBar;
    this.progressContainer = progressContainer;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
    this.tvBottomProgress = tvBottomProgress;
    this.tvBottomStatus = tvBottomStatus;
    this.tvFilledCount = tvFilledCount;
    this.tvFormDescription = tvFormDescription;
    this.tvFormTitle = tvFormTitle;
    this.tvFormTitleHeader = tvFormTitleHeader;
    this.tvLoadingMessage = tvLoadingMessage;
    this.tvProgressLabel = tvProgressLabel;
    this.tvProgressPercent = tvProgressPercent;
    this.tvQuestionsCount = tvQuestionsCount;
    this.tvRequiredBadge = tvRequiredBadge;
    this.tvRequiredCount = tvRequiredCount;
    this.tvTotalQuestions = tvTotalQuestions;
    this.tvZoneWarningText = tvZoneWarningText;
    this.zoneWarningBanner = zoneWarningBanner;
  }

  /**
   * Returns the same instance that bind received and cast, not a new lookup.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent nothing is attached, and the XML root's layout_ attributes are not resolved
   * against any container; the caller is expected to place the returned view.
   */
  @NonNull
  public static ActivityDynamicFormPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDynamicFormPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to the inflater as false even when the caller asked to attach. This
    // way the inflater returns the layout's own top view instead of parent, and bind must search
    // that top view. Attaching happens by hand just below.
    View root = inflater.inflate(R.layout.activity_dynamic_form_premium, parent, false);
    // If attachToParent is true, parent must not be null, since the next line calls addView on it
    // and a null there throws NullPointerException before bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup searches the views beneath rootView for one id and stops the whole bind at the
   * first null. The order of the checks therefore decides which id an error reports. Adding a view
   * to the layout needs a matching lookup here, a constructor parameter and a field, or the new
   * view stays unreachable through this class.
   */
  @NonNull
  public static ActivityDynamicFormPremiumBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The label marks the failure path. Any break lands just after this block with id still set to
    // the lookup that came back null, while the success path returns from inside it.
    missingId: {
      id = R.id.appBarLayout;
      AppBarLayout appBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.bottomActionBar;
      MaterialCardView bottomActionBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomActionBar == null) {
        break missingId;
      }

      id = R.id.btnFormTheme;
      ImageButton btnFormTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnFormTheme == null) {
        break missingId;
      }

      id = R.id.btnSubmit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.btnToggleHeader;
      ImageButton btnToggleHeader = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleHeader == null) {
        break missingId;
      }

      // The lookup's result is assigned to a TextView local. So a view with this id that is not a
      // TextView fails with ClassCastException here instead of the missing-view error.
      id = R.id.btnZoneViewMap;
      TextView btnZoneViewMap = ViewBindings.findChildViewById(rootView, id);
      if (btnZoneViewMap == null) {
        break missingId;
      }

      id = R.id.cardHeader;
      MaterialCardView cardHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardHeader == null) {
        break missingId;
      }

      id = R.id.circularProgressBar;
      ProgressBar circularProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (circularProgressBar == null) {
        break missingId;
      }

      id = R.id.formContainer;
      LinearLayout formContainer = ViewBindings.findChildViewById(rootView, id);
      if (formContainer == null) {
        break missingId;
      }

      // Because the local is typed View, this is the one lookup whose result no view type can fail
      // to match; only absence stops it.
      id = R.id.headerColorBar;
      View headerColorBar = ViewBindings.findChildViewById(rootView, id);
      if (headerColorBar == null) {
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

      id = R.id.tvBottomProgress;
      TextView tvBottomProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomProgress == null) {
        break missingId;
      }

      id = R.id.tvBottomStatus;
      TextView tvBottomStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvBottomStatus == null) {
        break missingId;
      }

      id = R.id.tvFilledCount;
      TextView tvFilledCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFilledCount == null) {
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

      id = R.id.tvFormTitleHeader;
      TextView tvFormTitleHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvFormTitleHeader == null) {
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

      id = R.id.tvRequiredBadge;
      TextView tvRequiredBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvRequiredBadge == null) {
        break missingId;
      }

      id = R.id.tvRequiredCount;
      TextView tvRequiredCount = ViewBindings.findChildViewById(rootView, id);
      if (tvRequiredCount == null) {
        break missingId;
      }

      id = R.id.tvTotalQuestions;
      TextView tvTotalQuestions = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalQuestions == null) {
        break missingId;
      }

      id = R.id.tvZoneWarningText;
      TextView tvZoneWarningText = ViewBindings.findChildViewById(rootView, id);
      if (tvZoneWarningText == null) {
        break missingId;
      }

      id = R.id.zoneWarningBanner;
      LinearLayout zoneWarningBanner = ViewBindings.findChildViewById(rootView, id);
      if (zoneWarningBanner == null) {
        break missingId;
      }

      // The cast of rootView happens last. A layout whose top view is not a CoordinatorLayout
      // still passes every child lookup and then throws ClassCastException here.
      return new ActivityDynamicFormPremiumBinding((CoordinatorLayout) rootView, appBarLayout,
          bottomActionBar, btnFormTheme, btnSubmit, btnToggleHeader, btnZoneViewMap, cardHeader,
          circularProgressBar, formContainer, headerColorBar, loadingOverlay, progressBar,
          progressContainer, scrollView, toolbar, tvBottomProgress, tvBottomStatus, tvFilledCount,
          tvFormDescription, tvFormTitle, tvFormTitleHeader, tvLoadingMessage, tvProgressLabel,
          tvProgressPercent, tvQuestionsCount, tvRequiredBadge, tvRequiredCount, tvTotalQuestions,
          tvZoneWarningText, zoneWarningBanner);
    }
    // Example: if appBarLayout and bottomActionBar are found but btnFormTheme and
    // zoneWarningBanner are both missing, id holds R.id.btnFormTheme at the break. The message
    // names something like com.ralrivo.karabayani:id/btnFormTheme, and the later lookups,
    // including the one for zoneWarningBanner, never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
