/*
 * Wraps a grouped form card so callers reach its collect button, color strip, index, title,
 * description, question count and submissions badge through typed fields. inflate builds
 * R.layout.item_form_grouped and hands the root to bind. bind first looks up the button, then
 * casts the root, then resolves the remaining children in order. The first absent id is reported
 * by name in a NullPointerException. cardForm is the root itself, not a separate child.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * Each field is final and set once by the private constructor, so a binding never switches to
 * other views.
 */
public final class ItemFormGroupedBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton btnCollect;

    @NonNull
    public final MaterialCardView cardForm;

    /**
     * Held as a plain View, so callers get only View methods such as setBackgroundColor on it.
     */
    @NonNull
    public final View formColorIndicator;

    @NonNull
    public final TextView tvFormDescription;

    @NonNull
    public final TextView tvFormIndex;

    @NonNull
    public final TextView tvFormTitle;

    @NonNull
    public final TextView tvQuestionsCount;

    @NonNull
    public final TextView tvSubmissionsBadge;

    /**
     * The parameters carry no nullness annotations, but bind passes only views whose lookups
     * returned non-null.
     */
    private ItemFormGroupedBinding(MaterialCardView rootView, MaterialButton btnCollect, MaterialCardView cardForm,
            View formColorIndicator, TextView tvFormDescription, TextView tvFormIndex, TextView tvFormTitle,
            TextView tvQuestionsCount, TextView tvSubmissionsBadge) {
        this.rootView = rootView;
        this.btnCollect = btnCollect;
        this.cardForm = cardForm;
        this.formColorIndicator = formColorIndicator;
        this.tvFormDescription = tvFormDescription;
        this.tvFormIndex = tvFormIndex;
        this.tvFormTitle = tvFormTitle;
        this.tvQuestionsCount = tvQuestionsCount;
        this.tvSubmissionsBadge = tvSubmissionsBadge;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormGroupedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFormGroupedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater returns the card itself because attachToRoot is false; addView then
        // attaches it only when attachToParent is true.
        View root = inflater.inflate(R.layout.item_form_grouped, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormGroupedBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The button is looked up before the root cast, so a missing btnCollect is reported by
            // name even when the root is not a MaterialCardView.
            id = R.id.btnCollect;
            MaterialButton btnCollect = ViewBindings.findChildViewById(rootView, id);
            if (btnCollect == null) {
                break missingId;
            }

            // Reached only after btnCollect was found; a root of another type throws
            // ClassCastException here rather than taking the missing-view path.
            MaterialCardView cardForm = (MaterialCardView) rootView;

            id = R.id.formColorIndicator;
            // Any view type is accepted for this id, since the field is typed as View.
            View formColorIndicator = ViewBindings.findChildViewById(rootView, id);
            if (formColorIndicator == null) {
                break missingId;
            }

            id = R.id.tvFormDescription;
            TextView tvFormDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvFormDescription == null) {
                break missingId;
            }

            id = R.id.tvFormIndex;
            TextView tvFormIndex = ViewBindings.findChildViewById(rootView, id);
            if (tvFormIndex == null) {
                break missingId;
            }

            id = R.id.tvFormTitle;
            TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvFormTitle == null) {
                break missingId;
            }

            id = R.id.tvQuestionsCount;
            TextView tvQuestionsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvQuestionsCount == null) {
                break missingId;
            }

            id = R.id.tvSubmissionsBadge;
            TextView tvSubmissionsBadge = ViewBindings.findChildViewById(rootView, id);
            if (tvSubmissionsBadge == null) {
                break missingId;
            }

            // rootView is passed twice, once as the root and once, already cast, as cardForm, so
            // both fields name the same card.
            return new ItemFormGroupedBinding((MaterialCardView) rootView, btnCollect, cardForm, formColorIndicator,
                    tvFormDescription, tvFormIndex, tvFormTitle, tvQuestionsCount, tvSubmissionsBadge);
        }
        // Example: if tvQuestionsCount is absent, bind breaks there with id set to
        // R.id.tvQuestionsCount, and getResourceName turns that into its package:type/entry name
        // for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
