/*
 * Wraps one inflated campaign card so callers reach its date, description, name, number, status
 * chip and three count labels through typed fields rather than repeated id lookups. A caller
 * either inflates the card through inflate, which hands the new tree to bind, or passes an already
 * inflated tree straight to bind. bind resolves each child id in a fixed order and builds the
 * object only when all of them are found. The first absent id ends the lookup and is reported by
 * its resource name in a NullPointerException. The root card and cardCampaign are the same view
 * object.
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
import com.google.android.material.chip.Chip;
import com.ralrivo.karabayani.R;

/**
 * ✅ BINDING POUR ITEM CAMPAGNE MODERNE
 * ViewBinding pour item_campaign_modern.xml
 */
public final class ItemCampaignModernBinding implements ViewBinding {
    /**
     * Outer card that getRoot returns; bind stores this same reference in cardCampaign as well.
     */
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Not a separate child view: bind fills it by casting the root itself, so any change made
     * through it affects the whole item.
     */
    @NonNull
    public final MaterialCardView cardCampaign;

    @NonNull
    public final TextView tvCampaignDate;

    @NonNull
    public final TextView tvCampaignDescription;

    @NonNull
    public final TextView tvCampaignName;

    @NonNull
    public final TextView tvCampaignNumber;

    /**
     * Typed as Chip, so the view under this id in the layout must really be a Chip, or the
     * assignment in bind fails with a ClassCastException.
     */
    @NonNull
    public final Chip tvCampaignStatus;

    @NonNull
    public final TextView tvFormCount;

    @NonNull
    public final TextView tvResponseCount;

    @NonNull
    public final TextView tvSyncCount;

    /**
     * Private, so instances only come from bind, and only after every lookup has returned a
     * non-null view.
     */
    private ItemCampaignModernBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardCampaign,
            @NonNull TextView tvCampaignDate,
            @NonNull TextView tvCampaignDescription,
            @NonNull TextView tvCampaignName,
            @NonNull TextView tvCampaignNumber,
            @NonNull Chip tvCampaignStatus,
            @NonNull TextView tvFormCount,
            @NonNull TextView tvResponseCount,
            @NonNull TextView tvSyncCount) {
        this.rootView = rootView;
        this.cardCampaign = cardCampaign;
        this.tvCampaignDate = tvCampaignDate;
        this.tvCampaignDescription = tvCampaignDescription;
        this.tvCampaignName = tvCampaignName;
        this.tvCampaignNumber = tvCampaignNumber;
        this.tvCampaignStatus = tvCampaignStatus;
        this.tvFormCount = tvFormCount;
        this.tvResponseCount = tvResponseCount;
        this.tvSyncCount = tvSyncCount;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCampaignModernBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container; use the
        // three-argument form when the target parent is known.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCampaignModernBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passes parent so the root's layout params come from it, but keeps attachToRoot false so
        // the call returns the card itself; with true it would return the parent, and bind would
        // cast the wrong view.
        View root = inflater.inflate(R.layout.item_campaign_modern, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCampaignModernBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break out of the labeled block the
        // error names exactly the view that was absent.
        int id;
        missingId:
        {
            // The root itself is the card; a root of any other type throws ClassCastException
            // here, before any child lookup runs.
            MaterialCardView cardCampaign = (MaterialCardView) rootView;

            id = R.id.tvCampaignDate;
            // Each lookup returns null when no view under rootView has this id, and that null
            // breaks out to the error path below.
            TextView tvCampaignDate = ViewBindings.findChildViewById(rootView, id);
            if (tvCampaignDate == null) {
                break missingId;
            }

            id = R.id.tvCampaignDescription;
            TextView tvCampaignDescription = ViewBindings.findChildViewById(rootView, id);
            if (tvCampaignDescription == null) {
                break missingId;
            }

            id = R.id.tvCampaignName;
            TextView tvCampaignName = ViewBindings.findChildViewById(rootView, id);
            if (tvCampaignName == null) {
                break missingId;
            }

            id = R.id.tvCampaignNumber;
            TextView tvCampaignNumber = ViewBindings.findChildViewById(rootView, id);
            if (tvCampaignNumber == null) {
                break missingId;
            }

            id = R.id.tvCampaignStatus;
            Chip tvCampaignStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvCampaignStatus == null) {
                break missingId;
            }

            id = R.id.tvFormCount;
            TextView tvFormCount = ViewBindings.findChildViewById(rootView, id);
            if (tvFormCount == null) {
                break missingId;
            }

            id = R.id.tvResponseCount;
            TextView tvResponseCount = ViewBindings.findChildViewById(rootView, id);
            if (tvResponseCount == null) {
                break missingId;
            }

            id = R.id.tvSyncCount;
            TextView tvSyncCount = ViewBindings.findChildViewById(rootView, id);
            if (tvSyncCount == null) {
                break missingId;
            }

            // Reached only after all eight child lookups succeed; rootView is cast again here and
            // is also passed in as cardCampaign.
            return new ItemCampaignModernBinding(
                    (MaterialCardView) rootView,
                    cardCampaign,
                    tvCampaignDate,
                    tvCampaignDescription,
                    tvCampaignName,
                    tvCampaignNumber,
                    tvCampaignStatus,
                    tvFormCount,
                    tvResponseCount,
                    tvSyncCount);
        }
        // Example: if the layout lacks tvCampaignNumber, the block stops at that lookup, id still
        // holds R.id.tvCampaignNumber, and getResourceName turns it into its package:type/entry
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
