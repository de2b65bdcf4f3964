/*
 * Binds the item_tutorial_step layout, a LinearLayout root with a step number and a step text, to
 * two public TextView fields. Both inflate overloads produce the view and delegate to bind, which
 * requires both children and throws if either is missing.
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

/**
 * ViewBinding pour item_tutorial_step.xml
 */
public final class ItemTutorialStepBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvStepNumber;

    @NonNull
    public final TextView tvStepText;

    private ItemTutorialStepBinding(@NonNull LinearLayout rootView,
            @NonNull TextView tvStepNumber,
            @NonNull TextView tvStepText) {
        this.rootView = rootView;
        this.tvStepNumber = tvStepNumber;
        this.tvStepText = tvStepText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTutorialStepBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater builds no layout params for the root, and the view stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTutorialStepBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent shapes the layout params, but false stops automatic attaching, so bind always
        // gets the inflated root.
        View root = inflater.inflate(R.layout.item_tutorial_step, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTutorialStepBinding bind(@NonNull View rootView) {
        // id is set before each lookup so the exception names whichever view was missing first; if
        // tvStepNumber is absent, tvStepText is never searched.
        int id;
        id = R.id.tvStepNumber;
        TextView tvStepNumber = ViewBindings.findChildViewById(rootView, id);
        if (tvStepNumber != null) {
            id = R.id.tvStepText;
            TextView tvStepText = ViewBindings.findChildViewById(rootView, id);
            if (tvStepText != null) {
                // Throws ClassCastException if the root is not a LinearLayout.
                return new ItemTutorialStepBinding((LinearLayout) rootView, tvStepNumber, tvStepText);
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
