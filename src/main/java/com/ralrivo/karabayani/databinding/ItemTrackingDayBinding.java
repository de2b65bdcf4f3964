/*
 * Wraps an inflated item_tracking_day layout, whose root is a MaterialCardView, and keeps direct
 * references to its five TextViews so callers need no repeated lookups. Both inflate overloads
 * build the view tree and hand its root to bind, which resolves each child by ID and either
 * returns the finished binding or throws when a child is absent.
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

import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * ViewBinding pour item_tracking_day.xml
 */
public final class ItemTrackingDayBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final TextView tvDate;

    @NonNull
    public final TextView tvDayNumber;

    @NonNull
    public final TextView tvDistance;

    @NonNull
    public final TextView tvMonth;

    @NonNull
    public final TextView tvPoints;

    /**
     * Private, so instances come only from bind, after every child has been found non-null.
     */
    private ItemTrackingDayBinding(@NonNull MaterialCardView rootView,
            @NonNull TextView tvDate,
            @NonNull TextView tvDayNumber,
            @NonNull TextView tvDistance,
            @NonNull TextView tvMonth,
            @NonNull TextView tvPoints) {
        this.rootView = rootView;
        this.tvDate = tvDate;
        this.tvDayNumber = tvDayNumber;
        this.tvDistance = tvDistance;
        this.tvMonth = tvMonth;
        this.tvPoints = tvPoints;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTrackingDayBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no container to build layout params from, and the
        // root stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTrackingDayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent lets the inflater build the root's layout params from it, while false
        // stops it from attaching, so bind always receives the layout root rather than the parent.
        View root = inflater.inflate(R.layout.item_tracking_day, parent, false);
        if (attachToParent) {
            // Attaching needs a non-null parent; the one-argument overload passes null with false
            // and never reaches this line.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTrackingDayBinding bind(@NonNull View rootView) {
        // id holds the ID of the latest lookup, so a failed check reports that view; if tvDate is
        // found but tvDayNumber is not, the message ends with tvDayNumber's resource name.
        int id;
        id = R.id.tvDate;
        TextView tvDate = ViewBindings.findChildViewById(rootView, id);
        if (tvDate != null) {
            id = R.id.tvDayNumber;
            TextView tvDayNumber = ViewBindings.findChildViewById(rootView, id);
            if (tvDayNumber != null) {
                id = R.id.tvDistance;
                TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
                if (tvDistance != null) {
                    id = R.id.tvMonth;
                    TextView tvMonth = ViewBindings.findChildViewById(rootView, id);
                    if (tvMonth != null) {
                        id = R.id.tvPoints;
                        TextView tvPoints = ViewBindings.findChildViewById(rootView, id);
                        if (tvPoints != null) {
                            // Throws ClassCastException if the root is not a MaterialCardView.
                            return new ItemTrackingDayBinding((MaterialCardView) rootView, tvDate, tvDayNumber, tvDistance,
                                    tvMonth, tvPoints);
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null; later views are neither searched nor
        // reported.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
