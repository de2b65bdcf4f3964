/*
 * Binds the item_tutorial layout to typed public fields: a MaterialCardView root holding an expand
 * icon, a steps container and two texts. inflate builds the view tree and passes its root to bind.
 * bind checks the four children in a fixed order and either returns the finished binding or
 * throws, naming the first child it failed to find.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * ViewBinding pour item_tutorial.xml
 */
public final class ItemTutorialBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Refers to the same object as rootView, since bind gets it by casting the root rather than by
     * an ID lookup.
     */
    @NonNull
    public final MaterialCardView cardTutorial;

    @NonNull
    public final ImageView ivExpand;

    /**
     * Only the container itself is resolved; no view inside it is bound here.
     */
    @NonNull
    public final LinearLayout layoutSteps;

    @NonNull
    public final TextView tvDescription;

    @NonNull
    public final TextView tvTitle;

    private ItemTutorialBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardTutorial,
            @NonNull ImageView ivExpand,
            @NonNull LinearLayout layoutSteps,
            @NonNull TextView tvDescription,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.cardTutorial = cardTutorial;
        this.ivExpand = ivExpand;
        this.layoutSteps = layoutSteps;
        this.tvDescription = tvDescription;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTutorialBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTutorialBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent supplies layout params, but false keeps the inflater from attaching, so bind
        // gets the layout root itself; attaching with true requires a non-null parent.
        View root = inflater.inflate(R.layout.item_tutorial, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTutorialBinding bind(@NonNull View rootView) {
        // If ivExpand and layoutSteps exist but tvDescription does not, id still holds
        // R.id.tvDescription when control falls out of the checks, and the message reports that
        // name.
        int id;
        // No lookup or null check here: the root itself serves as cardTutorial, and a root of
        // another type fails with ClassCastException before any child is searched.
        MaterialCardView cardTutorial = (MaterialCardView) rootView;
        id = R.id.ivExpand;
        ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
        if (ivExpand != null) {
            id = R.id.layoutSteps;
            LinearLayout layoutSteps = ViewBindings.findChildViewById(rootView, id);
            if (layoutSteps != null) {
                id = R.id.tvDescription;
                TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
                if (tvDescription != null) {
                    id = R.id.tvTitle;
                    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
                    if (tvTitle != null) {
                        // The root is cast again for rootView, so both card fields carry one
                        // reference.
                        return new ItemTutorialBinding((MaterialCardView) rootView, cardTutorial, ivExpand, layoutSteps,
                                tvDescription, tvTitle);
                    }
                }
            }
        }
        // Reached only when one of the four lookups returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
