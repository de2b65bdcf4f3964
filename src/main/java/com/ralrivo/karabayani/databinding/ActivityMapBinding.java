/*
 * Binds the views of the activity_map layout, whose root is a CoordinatorLayout, to typed fields.
 * These include an osmdroid MapView, a bottom navigation bar, two floating action buttons and a
 * set of stats TextViews. inflate inflates R.layout.activity_map, may add it to a parent and hands
 * the root to bind. bind looks up all fifteen ids in field order and builds the binding only when
 * every one is found. Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralrivo.karabayani.R;

import org.osmdroid.views.MapView;

// com/ralrivo/karabayani/databinding/ActivityMapBinding.java — binding ViewBinding pour activity_map.xml

@SuppressWarnings("ALL")
public final class ActivityMapBinding implements ViewBinding {
    /**
     * The layout root, typed as CoordinatorLayout because bind casts the given root to it. Unlike
     * the main binding, no public field refers to it, so getRoot is the only way to reach it.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNavigation;

    @NonNull
    public final ImageButton btnCenterOnMe;

    @NonNull
    public final MaterialCardView cardStats;

    @NonNull
    public final FloatingActionButton fabMyLocation;

    @NonNull
    public final FloatingActionButton fabStartStop;

    /**
     * osmdroid's MapView is looked up like any other view. The binding only holds the reference.
     */
    @NonNull
    public final MapView mapView;

    @NonNull
    public final Toolbar toolbarMap;

    @NonNull
    public final TextView tvAccuracy;

    @NonNull
    public final TextView tvAltitude;

    @NonNull
    public final TextView tvBearing;

    @NonNull
    public final TextView tvDistance;

    @NonNull
    public final TextView tvPointsCount;

    @NonNull
    public final TextView tvSpeed;

    @NonNull
    public final TextView tvZoneStatus;

    @NonNull
    public final LinearLayout zoneIndicatorLayout;

    /**
     * The constructor is private, so only bind creates instances. Eight parameters are TextViews
     * in a row, so their order must match the call in bind exactly, or values will show in the
     * wrong fields.
     */
    private ActivityMapBinding(@NonNull CoordinatorLayout rootView,
            @NonNull BottomNavigationView bottomNavigation, @NonNull ImageButton btnCenterOnMe,
            @NonNull MaterialCardView cardStats, @NonNull FloatingActionButton fabMyLocation,
            @NonNull FloatingActionButton fabStartStop, @NonNull MapView mapView,
            @NonNull Toolbar toolbarMap, @NonNull TextView tvAccuracy, @NonNull TextView tvAltitude,
            @NonNull TextView tvBearing, @NonNull TextView tvDistance,
            @NonNull TextView tvPointsCount, @NonNull TextView tvSpeed,
            @NonNull TextView tvZoneStatus, @NonNull LinearLayout zoneIndicatorLayout) {
        this.rootView = rootView;
        this.bottomNavigation = bottomNavigation;
        this.btnCenterOnMe = btnCenterOnMe;
        this.cardStats = cardStats;
        this.fabMyLocation = fabMyLocation;
        this.fabStartStop = fabStartStop;
        this.mapView = mapView;
        this.toolbarMap = toolbarMap;
        this.tvAccuracy = tvAccuracy;
        this.tvAltitude = tvAltitude;
        this.tvBearing = tvBearing;
        this.tvDistance = tvDistance;
        this.tvPointsCount = tvPointsCount;
        this.tvSpeed = tvSpeed;
        this.tvZoneStatus = tvZoneStatus;
        this.zoneIndicatorLayout = zoneIndicatorLayout;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing true for attachToParent with a null parent fails at parent.addView, so attaching
     * needs a real parent.
     */
    @NonNull
    public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach the view. The parent, when given, only supplies
        // layout params, and attaching happens just below.
        View root = inflater.inflate(R.layout.activity_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Searches the descendants of rootView for each view in field order and stops at the first one
     * not found. The exception message then names that id, for example "Missing required view with
     * ID: com.ralrivo.karabayani:id/mapView".
     */
    @NonNull
    public static ActivityMapBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // id is set before each lookup so that the code after the block can name the view that
            // was not found.
            id = R.id.bottomNavigation;
            BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
            if (bottomNavigation == null) {
                break missingId;
            }

            id = R.id.btnCenterOnMe;
            ImageButton btnCenterOnMe = ViewBindings.findChildViewById(rootView, id);
            if (btnCenterOnMe == null) {
                break missingId;
            }

            id = R.id.cardStats;
            MaterialCardView cardStats = ViewBindings.findChildViewById(rootView, id);
            if (cardStats == null) {
                break missingId;
            }

            id = R.id.fabMyLocation;
            FloatingActionButton fabMyLocation = ViewBindings.findChildViewById(rootView, id);
            if (fabMyLocation == null) {
                break missingId;
            }

            id = R.id.fabStartStop;
            FloatingActionButton fabStartStop = ViewBindings.findChildViewById(rootView, id);
            if (fabStartStop == null) {
                break missingId;
            }

            // The found view is cast to org.osmdroid.views.MapView. A view with this id but
            // another class throws ClassCastException instead of taking the missing-view path.
            id = R.id.mapView;
            MapView mapView = ViewBindings.findChildViewById(rootView, id);
            if (mapView == null) {
                break missingId;
            }

            id = R.id.toolbarMap;
            Toolbar toolbarMap = ViewBindings.findChildViewById(rootView, id);
            if (toolbarMap == null) {
                break missingId;
            }

            id = R.id.tvAccuracy;
            TextView tvAccuracy = ViewBindings.findChildViewById(rootView, id);
            if (tvAccuracy == null) {
                break missingId;
            }

            id = R.id.tvAltitude;
            TextView tvAltitude = ViewBindings.findChildViewById(rootView, id);
            if (tvAltitude == null) {
                break missingId;
            }

            id = R.id.tvBearing;
            TextView tvBearing = ViewBindings.findChildViewById(rootView, id);
            if (tvBearing == null) {
                break missingId;
            }

            id = R.id.tvDistance;
            TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
            if (tvDistance == null) {
                break missingId;
            }

            id = R.id.tvPointsCount;
            TextView tvPointsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvPointsCount == null) {
                break missingId;
            }

            id = R.id.tvSpeed;
            TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeed == null) {
                break missingId;
            }

            id = R.id.tvZoneStatus;
            TextView tvZoneStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvZoneStatus == null) {
                break missingId;
            }

            id = R.id.zoneIndicatorLayout;
            LinearLayout zoneIndicatorLayout = ViewBindings.findChildViewById(rootView, id);
            if (zoneIndicatorLayout == null) {
                break missingId;
            }

            // Reached only when all fifteen lookups succeed. The root is cast here, so a root that
            // is not a CoordinatorLayout throws ClassCastException only after every child was
            // found.
            return new ActivityMapBinding((CoordinatorLayout) rootView, bottomNavigation,
                    btnCenterOnMe, cardStats, fabMyLocation, fabStartStop, mapView, toolbarMap,
                    tvAccuracy, tvAltitude, tvBearing, tvDistance, tvPointsCount, tvSpeed,
                    tvZoneStatus, zoneIndicatorLayout);
        }
        // Runs only after a break, with id holding the failing lookup. The resource name gives a
        // readable message instead of a raw integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
