/*
 * Binds the form selector item: the inflate methods build the view tree from
 * R.layout.item_form_selector and pass it to bind. bind finds the icon and the two text views
 * under the root and stores them, together with the root card, in final fields. Callers can either
 * inflate a new item or bind a view that already exists. In both cases bind is the one place where
 * the required views are checked.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * Layout binding pour le sélecteur de formulaire
 */
public final class ItemFormSelectorBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;
    
    /**
     * This is the same object as rootView. bind casts the root to get it instead of looking up a
     * child, so the root view must itself be a MaterialCardView.
     */
    @NonNull
    public final MaterialCardView cardForm;
    
    @NonNull
    public final ImageView ivFormIcon;
    
    @NonNull
    public final TextView tvFormDescription;
    
    @NonNull
    public final TextView tvFormTitle;

    /**
     * The constructor is private, so instances come only from bind, after every view has been
     * checked as non-null.
     */
    private ItemFormSelectorBinding(@NonNull MaterialCardView rootView,
                                   @NonNull MaterialCardView cardForm,
                                   @NonNull ImageView ivFormIcon,
                                   @NonNull TextView tvFormDescription,
                                   @NonNull TextView tvFormTitle) {
        this.rootView = rootView;
        this.cardForm = cardForm;
        this.ivFormIcon = ivFormIcon;
        this.tvFormDescription = tvFormDescription;
        this.tvFormTitle = tvFormTitle;
    }

    @NonNull
    @Override
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormSelectorBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater gives the root no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFormSelectorBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Passing the parent but always passing false lets the inflater build layout params from
        // the parent without attaching the view. Attaching then happens through addView, and only
        // when asked. When attachToParent is true, parent must be non-null.
        android.view.View root = inflater.inflate(R.layout.item_form_selector, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormSelectorBinding bind(@NonNull android.view.View rootView) {
        // id is reassigned before each lookup, so the exception message names the view that was
        // not found.
        int id;
        // The root card itself is the form card
        MaterialCardView cardForm = (MaterialCardView) rootView;
        
        id = R.id.ivFormIcon;
        ImageView ivFormIcon = ViewBindings.findChildViewById(rootView, id);
        if (ivFormIcon == null) {
            // A missing view stops binding with the full resource name of its id. The ids in the
            // layout and in this class must therefore stay in step.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        
        id = R.id.tvFormDescription;
        TextView tvFormDescription = ViewBindings.findChildViewById(rootView, id);
        if (tvFormDescription == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        
        id = R.id.tvFormTitle;
        TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvFormTitle == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }

        // rootView is cast again for the private field. A root that is not a MaterialCardView
        // would already have failed at the first cast.
        return new ItemFormSelectorBinding((MaterialCardView) rootView, cardForm, ivFormIcon,
                tvFormDescription, tvFormTitle);
    }
}
