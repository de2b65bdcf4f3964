/*
 * Binds the activity_statistics layout, a NestedScrollView holding three chart views from the
 * ui.stats package, a toolbar and six text labels, to typed fields. inflate creates the view tree
 * without attaching it through the inflater, adds it to the parent by hand if asked, and then
 * calls bind. bind finds all ten views by ID and throws a NullPointerException on the first one
 * missing. The private constructor runs only after all ten lookups succeed, so none of the public
 * fields of an instance can be null.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.ralrivo.karabayani.R;
import com.ralrivo.karabayani.ui.stats.BarChartView;
import com.ralrivo.karabayani.ui.stats.LineChartView;
import com.ralrivo.karabayani.ui.stats.PieChartView;

public final class ActivityStatisticsBinding implements ViewBinding {

    /**
     * Declared as NestedScrollView, the type bind casts the root to; any other root type fails
     * that cast.
     */
    private final NestedScrollView rootView;

    @NonNull
    public final BarChartView barChartForms;
    @NonNull
    public final LineChartView lineChartActivity;
    @NonNull
    public final PieChartView pieChartSubmissions;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final TextView tvDraftSubmissions;
    @NonNull
    public final TextView tvPendingSubmissions;
    @NonNull
    public final TextView tvSyncRate;
    @NonNull
    public final TextView tvSyncedSubmissions;
    @NonNull
    public final TextView tvTotalForms;
    @NonNull
    public final TextView tvTotalSubmissions;

    /**
     * Private; only bind constructs instances, after every check has passed.
     */
    private ActivityStatisticsBinding(@NonNull NestedScrollView rootView,
            @NonNull BarChartView barChartForms,
            @NonNull LineChartView lineChartActivity,
            @NonNull PieChartView pieChartSubmissions,
            @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvDraftSubmissions,
            @NonNull TextView tvPendingSubmissions,
            @NonNull TextView tvSyncRate,
            @NonNull TextView tvSyncedSubmissions,
            @NonNull TextView tvTotalForms,
            @NonNull TextView tvTotalSubmissions) {
        this.rootView = rootView;
        this.barChartForms = barChartForms;
        this.lineChartActivity = lineChartActivity;
        this.pieChartSubmissions = pieChartSubmissions;
        this.toolbar = toolbar;
        this.tvDraftSubmissions = tvDraftSubmissions;
        this.tvPendingSubmissions = tvPendingSubmissions;
        this.tvSyncRate = tvSyncRate;
        this.tvSyncedSubmissions = tvSyncedSubmissions;
        this.tvTotalForms = tvTotalForms;
        this.tvTotalSubmissions = tvTotalSubmissions;
    }

    @NonNull
    @Override
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityStatisticsBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no LayoutParams from a container; the three-argument
        // form is for a view that goes into a specific container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityStatisticsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // False is always given to the inflater so that it returns the layout's root. With true it
        // would return the parent, and the searches in bind would start from the wrong view.
        View root = inflater.inflate(R.layout.activity_statistics, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivityStatisticsBinding bind(@NonNull View rootView) {
        // The one id variable is overwritten before each lookup, which is what lets missing() name
        // the exact view that was not found.
        int id;
        id = R.id.barChartForms;
        // The result is cast to BarChartView on assignment. A plain View or another chart type
        // under this ID therefore throws a ClassCastException, while a missing view returns null
        // and is reported below.
        BarChartView barChartForms = ViewBindings.findChildViewById(rootView, id);
        if (barChartForms == null) throw new NullPointerException(missing(rootView, id));

        // The three chart views are checked first, so a layout missing both lineChartActivity and
        // tvSyncRate reports lineChartActivity.
        id = R.id.lineChartActivity;
        LineChartView lineChartActivity = ViewBindings.findChildViewById(rootView, id);
        if (lineChartActivity == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.pieChartSubmissions;
        PieChartView pieChartSubmissions = ViewBindings.findChildViewById(rootView, id);
        if (pieChartSubmissions == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvDraftSubmissions;
        TextView tvDraftSubmissions = ViewBindings.findChildViewById(rootView, id);
        if (tvDraftSubmissions == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvPendingSubmissions;
        TextView tvPendingSubmissions = ViewBindings.findChildViewById(rootView, id);
        if (tvPendingSubmissions == null) throw new NullPointerException(missing(rootView, id));

        // Required like every other label; the text it shows is set elsewhere, and here only its
        // presence is checked.
        id = R.id.tvSyncRate;
        TextView tvSyncRate = ViewBindings.findChildViewById(rootView, id);
        if (tvSyncRate == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvSyncedSubmissions;
        TextView tvSyncedSubmissions = ViewBindings.findChildViewById(rootView, id);
        if (tvSyncedSubmissions == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvTotalForms;
        TextView tvTotalForms = ViewBindings.findChildViewById(rootView, id);
        if (tvTotalForms == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvTotalSubmissions;
        TextView tvTotalSubmissions = ViewBindings.findChildViewById(rootView, id);
        if (tvTotalSubmissions == null) throw new NullPointerException(missing(rootView, id));

        // The root cast comes after all ten checks, so any missing child is reported before a
        // wrong root type.
        return new ActivityStatisticsBinding((NestedScrollView) rootView,
                barChartForms, lineChartActivity, pieChartSubmissions,
                toolbar, tvDraftSubmissions, tvPendingSubmissions,
                tvSyncRate, tvSyncedSubmissions, tvTotalForms,
                tvTotalSubmissions);
    }

    private static String missing(@NonNull View rootView, int id) {
        // For a layout without the pie chart, the message ends with the resource name
        // id/pieChartSubmissions, taken from the root view's Resources.
        return "Missing required view with ID: "
                + rootView.getResources().getResourceName(id);
    }
}
