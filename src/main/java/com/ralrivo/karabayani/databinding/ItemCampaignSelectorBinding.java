/*
 * Gives typed access to the views of a campaign selector row: a nested icon card, three images and
 * text for the name, collection count and form count. Views come either from inflate, which builds
 * R.layout.item_campaign_selector and then calls bind, or from a caller's existing tree passed
 * straight to bind. bind resolves seven child ids in order and throws a NullPointerException
 * naming the first one it cannot find. Two MaterialCardView fields exist, but only cardIcon is a
 * child; cardCampaign is the root.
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
 * ✅ BINDING ITEM CAMPAGNE SELECTOR
 * ViewBinding pour item_campaign_selector.xml
 */
public final class ItemCampaignSelectorBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Same object as rootView, because bind fills it by casting the root rather than by an id
     * lookup.
     */
    @NonNull
    public final MaterialCardView cardCampaign;

    /**
     * Unlike cardCampaign, this is a nested card found by id under the root, so it is a different
     * view from the one getRoot returns.
     */
    @NonNull
    public final MaterialCardView cardIcon;

    @NonNull
    public final ImageView ivActiveIndicator;

    @NonNull
    public final ImageView ivArrow;

    @NonNull
    public final ImageView ivCampaignIcon;

    @NonNull
    public final TextView tvCampaignName;

    @NonNull
    public final TextView tvCollectionsCount;

    @NonNull
    public final TextView tvFormsCount;

    /**
     * Argument order must match the call in bind exactly, because several parameters share a type
     * and swapped arguments would still compile.
     */
    private ItemCampaignSelectorBinding(
            @NonNull MaterialCardView rootView,
            @NonNull MaterialCardView cardCampaign,
            @NonNull MaterialCardView cardIcon,
            @NonNull ImageView ivActiveIndicator,
            @NonNull ImageView ivArrow,
            @NonNull ImageView ivCampaignIcon,
            @NonNull TextView tvCampaignName,
            @NonNull TextView tvCollectionsCount,
            @NonNull TextView tvFormsCount) {
        this.rootView = rootView;
        this.cardCampaign = cardCampaign;
        this.cardIcon = cardIcon;
        this.ivActiveIndicator = ivActiveIndicator;
        this.ivArrow = ivArrow;
        this.ivCampaignIcon = ivCampaignIcon;
        this.tvCampaignName = tvCampaignName;
        this.tvCollectionsCount = tvCollectionsCount;
        this.tvFormsCount = tvFormsCount;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemCampaignSelectorBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating with no parent and no attachment; the returned root then has no
        // layout params from any container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemCampaignSelectorBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Returning the root depends on attachToRoot being false; the later addView attaches it
        // only when attachToParent is true.
        View root = inflater.inflate(R.layout.item_campaign_selector, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemCampaignSelectorBinding bind(@NonNull View rootView) {
        // Left holding the last id tried, which is the missing one whenever the labeled block is
        // exited by break.
        int id;
        missingId:
        {
            // Root cast comes first, so a root that is not a MaterialCardView fails with
            // ClassCastException before any child lookup.
            MaterialCardView cardCampaign = (MaterialCardView) rootView;

            id = R.id.cardIcon;
            // The view found under this id must be a MaterialCardView, or the assignment throws
            // ClassCastException rather than taking the null path.
            MaterialCardView cardIcon = ViewBindings.findChildViewById(rootView, id);
            if (cardIcon == null) {
                break missingId;
            }

            id = R.id.ivActiveIndicator;
            ImageView ivActiveIndicator = ViewBindings.findChildViewById(rootView, id);
            if (ivActiveIndicator == null) {
                break missingId;
            }

            id = R.id.ivArrow;
            ImageView ivArrow = ViewBindings.findChildViewById(rootView, id);
            if (ivArrow == null) {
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

            id = R.id.tvCollectionsCount;
            TextView tvCollectionsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCollectionsCount == null) {
                break missingId;
            }

            id = R.id.tvFormsCount;
            TextView tvFormsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvFormsCount == null) {
                break missingId;
            }

            // Reached only when all seven lookups found their views; rootView appears twice, once
            // as the root and once as cardCampaign.
            return new ItemCampaignSelectorBinding(
                    (MaterialCardView) rootView,
                    cardCampaign,
                    cardIcon,
                    ivActiveIndicator,
                    ivArrow,
                    ivCampaignIcon,
                    tvCampaignName,
                    tvCollectionsCount,
                    tvFormsCount);
        }
        // Example: if ivArrow is absent, the lookups for cardIcon and ivActiveIndicator succeed,
        // the block breaks at ivArrow, and the message carries the resource name of R.id.ivArrow.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
