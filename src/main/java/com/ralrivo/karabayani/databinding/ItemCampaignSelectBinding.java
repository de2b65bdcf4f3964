/*
 * Holds typed references into the campaign selection card: the active-indicator and campaign
 * icons, plus text for the name, group code, form count and submission count. inflate builds the
 * tree from R.layout.item_campaign_select and forwards its root to bind. bind checks the six child
 * ids in order and constructs the binding only when none is missing. The root doubles as
 * cardCampaign, so both fields point at one MaterialCardView.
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
 * Every field is final and set once by the private constructor, so a binding keeps pointing at the
 * views it was built with.
 */
public final class ItemCampaignSelectBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialCardView cardCampaign;

    @NonNull
    public final ImageView ivActiveIndicator;

    @NonNull
    public final ImageView ivCampaignIcon;

    @NonNull
    public final TextView tvCampaignName;

    @NonNull
    public final TextView tvFormsCount;

    @NonNull
    public final TextView tvGroupCode;

    @NonNull
    public final TextView tvSubmissionsCount;

    /**
     * The parameters carry no nullness annotations, but bind only calls this after each lookup has
     * returned a non-null view.
     */
    private ItemCampaignSelectBinding(MaterialCardView rootView, MaterialCardView cardCampaign,
            ImageView ivActiveIndicator, ImageView ivCampaignIcon, TextView tvCampaignName, TextView tvFormsCount,
            TextView tvGroupCode, TextView tvSubmissionsCount) {
        this.rootView = rootView;
        this.cardCampaign = cardCampaign;
        this.ivActiveIndicator = ivActiveIndicator;
        this.ivCampaignIcon = ivCampaignIcon;
        this.tvCampaignName = tvCampaignName;
        this.tvFormsCount = tvFormsCount;
        this.tvGroupCode = tvGroupCode;
        this.tvSubmissionsCount = tvSubmissionsCount;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCampaignSelectBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCampaignSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so this returns the inflated card itself; attaching is then done
        // by addView only when the caller asks for it.
        View root = inflater.inflate(R.layout.item_campaign_select, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCampaignSelectBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Cast of the root, done before any lookup; a root that is not a MaterialCardView
            // fails here with ClassCastException rather than with the missing-view error.
            MaterialCardView cardCampaign = (MaterialCardView) rootView;

            // Lookups run in field order, so when several ids are absent the error names only the
            // first one reached, for example ivActiveIndicator ahead of tvGroupCode.
            id = R.id.ivActiveIndicator;
            ImageView ivActiveIndicator = ViewBindings.findChildViewById(rootView, id);
            if (ivActiveIndicator == null) {
                break missingId;
            }

            id = R.id.ivCampaignIcon;
            ImageView ivCampaignIcon = ViewBindings.findChildViewById(rootView, id);
            if (ivCampaignIcon == null) {
                break missingId;
            }

            id = R.id.tvCampaignName;
            TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
            if (tvCampaignName == null) {
                break missingId;
            }

            id = R.id.tvFormsCount;
            TextView tvFormsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvFormsCount == null) {
                break missingId;
            }

            id = R.id.tvGroupCode;
            TextView tvGroupCode = ViewBindings.findChildViewById(rootView, id);
            if (tvGroupCode == null) {
                break missingId;
            }

            id = R.id.tvSubmissionsCount;
            TextView tvSubmissionsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvSubmissionsCount == null) {
                break missingId;
            }

            return new ItemCampaignSelectBinding((MaterialCardView) rootView, cardCampaign, ivActiveIndicator,
                    ivCampaignIcon, tvCampaignName, tvFormsCount, tvGroupCode, tvSubmissionsCount);
        }
        // getResourceName maps the numeric id back to its package:type/entry name; concat on the
        // next line builds the same message that the other bindings build with +.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
