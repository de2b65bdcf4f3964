/*
 * Holds typed references to the views of the advanced search screen's layout, so callers reach
 * them without repeated lookups. Either inflate overload inflates the layout and hands its root to
 * bind. bind finds the fifteen child views by id in a fixed order, throws on the first one that is
 * absent, and otherwise passes them all to the private constructor. The object only stores these
 * references, which are final and never change after construction.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.ralrivo.karabayani.R;

/**
 * Instances come only from bind because the constructor is private, so every field is non-null
 * once an object exists.
 */
public final class ActivityAdvancedSearchBinding implements ViewBinding {
  /**
   * bind casts the given root to LinearLayout, so a layout whose root is another type fails there
   * with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnClearDates;

  @NonNull
  public final Button btnDateEnd;

  @NonNull
  public final Button btnDateStart;

  @NonNull
  public final Chip chipAll;

  @NonNull
  public final Chip chipDraft;

  /**
   * The four chips are also bound as fields of their own, so callers can use the group as a whole
   * or a single chip.
   */
  @NonNull
  public final ChipGroup chipGroupStatus;

  @NonNull
  public final Chip chipPending;

  @NonNull
  public final Chip chipSynced;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final LinearLayout layoutEmpty;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView rvResults;

  @NonNull
  public final Spinner spinnerForms;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvResultsCount;

  /**
   * Stores each argument unchanged with no checks of its own, because bind has already rejected
   * any null view before calling it.
   */
  private ActivityAdvancedSearchBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnClearDates, @NonNull Button btnDateEnd, @NonNull Button btnDateStart,
      @NonNull Chip chipAll, @NonNull Chip chipDraft, @NonNull ChipGroup chipGroupStatus,
      @NonNull Chip chipPending, @NonNull Chip chipSynced, @NonNull TextInputEditText etSearch,
      @NonNull LinearLayout layoutEmpty, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView rvResults, @NonNull Spinner spinnerForms,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvResultsCount) {
    this.rootView = rootView;
    this.btnClearDates = btnClearDates;
    this.btnDateEnd = btnDateEnd;
    this.btnDateStart = btnDateStart;
    this.chipAll = chipAll;
    this.chipDraft = chipDraft;
    this.chipGroupStatus = chipGroupStatus;
    this.chipPending = chipPending;
    this.chipSynced = chipSynced;
    this.etSearch = etSearch;
    this.layoutEmpty = layoutEmpty;
    this.progressBar = progressBar;
    this.rvResults = rvResults;
    this.spinnerForms = spinnerForms;
    this.toolbar = toolbar;
    this.tvResultsCount = tvResultsCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view that was passed to bind, which a caller typically sets as the
    // activity's content view.
    return rootView;
  }

  @NonNull
  public static ActivityAdvancedSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the returned root is left detached for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvancedSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done by hand below. This way the
    // view handed to bind is the layout's own root and never the parent.
    View root = inflater.inflate(R.layout.activity_advanced_search, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdvancedSearchBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // id is assigned before each search, so whichever break leaves this block, id still holds the
    // view that was not found. Later lookups are skipped once one fails.
    missingId: {
      id = R.id.btnClearDates;
      // findChildViewById searches the children under rootView for the id and returns null when
      // nothing matches, which is the only failure checked.
      ImageButton btnClearDates = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDates == null) {
        break missingId;
      }

      id = R.id.btnDateEnd;
      Button btnDateEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnDateEnd == null) {
        break missingId;
      }

      id = R.id.btnDateStart;
      Button btnDateStart = ViewBindings.findChildViewById(rootView, id);
      if (btnDateStart == null) {
        break missingId;
      }

      id = R.id.chipAll;
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chipDraft;
      Chip chipDraft = ViewBindings.findChildViewById(rootView, id);
      if (chipDraft == null) {
        break missingId;
      }

      id = R.id.chipGroupStatus;
      ChipGroup chipGroupStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupStatus == null) {
        break missingId;
      }

      id = R.id.chipPending;
      Chip chipPending = ViewBindings.findChildViewById(rootView, id);
      if (chipPending == null) {
        break missingId;
      }

      id = R.id.chipSynced;
      Chip chipSynced = ViewBindings.findChildViewById(rootView, id);
      if (chipSynced == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.layoutEmpty;
      LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmpty == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rvResults;
      RecyclerView rvResults = ViewBindings.findChildViewById(rootView, id);
      if (rvResults == null) {
        break missingId;
      }

      id = R.id.spinnerForms;
      Spinner spinnerForms = ViewBindings.findChildViewById(rootView, id);
      if (spinnerForms == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvResultsCount;
      TextView tvResultsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultsCount == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups found a view, so the constructor never receives a
      // null argument.
      return new ActivityAdvancedSearchBinding((LinearLayout) rootView, btnClearDates, btnDateEnd,
          btnDateStart, chipAll, chipDraft, chipGroupStatus, chipPending, chipSynced, etSearch,
          layoutEmpty, progressBar, rvResults, spinnerForms, toolbar, tvResultsCount);
    }
    // getResourceName turns the numeric id into its resource name. For example, a missing results
    // count text is reported by its id name rather than by a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here surfaces a broken layout at bind time rather than at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
