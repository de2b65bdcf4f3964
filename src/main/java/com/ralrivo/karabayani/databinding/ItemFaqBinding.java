/*
 * Binds one FAQ card so callers can set its question and answer text and change its expand icon
 * through fields instead of id lookups. inflate builds R.layout.item_faq and passes the root to
 * bind, which checks three child ids and builds the object only when all are present. The root
 * card is also exposed as cardFaq.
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
 * ✅ BINDING FAQ
 * Classe de binding pour item_faq.xml
 */
public final class ItemFaqBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Alias of the root card: bind fills it by casting rootView, not by searching for a child.
     */
    @NonNull
    public final MaterialCardView cardFaq;

    @NonNull
    public final ImageView ivExpand;

    @NonNull
    public final TextView tvAnswer;

    @NonNull
    public final TextView tvQuestion;

    private ItemFaqBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardFaq,
            @NonNull ImageView ivExpand,
            @NonNull TextView tvAnswer,
            @NonNull TextView tvQuestion) {
        this.rootView = rootView;
        this.cardFaq = cardFaq;
        this.ivExpand = ivExpand;
        this.tvAnswer = tvAnswer;
        this.tvQuestion = tvQuestion;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFaqBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFaqBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // With attachToRoot false the inflater returns the card itself, which bind needs to cast;
        // attaching the view is left to the addView call below.
        View root = inflater.inflate(R.layout.item_faq, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFaqBinding bind(@NonNull View rootView) {
        // Keeps the id being looked up, so the exception after the labeled block can name the view
        // that was not found.
        int id;
        missingId:
        {
            // Requires the root to be a MaterialCardView; any other root type throws
            // ClassCastException here.
            MaterialCardView cardFaq = (MaterialCardView) rootView;

            id = R.id.ivExpand;
            // A missing id yields null, which ends the block early and skips the later lookups for
            // tvAnswer and tvQuestion.
            ImageView ivExpand = ViewBindings.findChildViewById(rootView, id);
            if (ivExpand == null) {
                break missingId;
            }

            id = R.id.tvAnswer;
            TextView tvAnswer = ViewBindings.findChildViewById(rootView, id);
            if (tvAnswer == null) {
                break missingId;
            }

            id = R.id.tvQuestion;
            TextView tvQuestion = ViewBindings.findChildViewById(rootView, id);
            if (tvQuestion == null) {
                break missingId;
            }

            return new ItemFaqBinding(
                    (MaterialCardView) rootView,
                    cardFaq,
                    ivExpand,
                    tvAnswer,
                    tvQuestion);
        }
        // Example: if tvAnswer is absent, ivExpand is found, the block breaks at tvAnswer, and the
        // message names R.id.tvAnswer in its package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
