/*
 * Binds the form card layout R.layout.item_form_v3, whose root is a MaterialCardView holding
 * eleven required child views: an ImageView, two LinearLayouts, a ProgressBar, six TextViews and a
 * plain View. inflate builds the tree and passes it to bind. bind looks up each child in a fixed
 * order, throws on the first one that is absent, and only then builds the holder. getRoot returns
 * the card so a parent or adapter can attach it.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * View Binding pour item_form_v3.xml
 */
public final class ItemFormV3Binding implements ViewBinding {

    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageView ivFormIcon;

    /**
     * This container and layoutProgress are typed as LinearLayout, so the layout must declare them
     * as LinearLayout or a subclass of it.
     */
    @NonNull
    public final LinearLayout layoutLastCollection;

    @NonNull
    public final LinearLayout layoutProgress;

    @NonNull
    public final ProgressBar progressForm;

    @NonNull
    public final TextView tvCollectionsCount;

    @NonNull
    public final TextView tvFormDescription;

    @NonNull
    public final TextView tvFormTitle;

    @NonNull
    public final TextView tvLastCollection;

    @NonNull
    public final TextView tvNewBadge;

    @NonNull
    public final TextView tvProgressPercent;

    /**
     * This field is typed as a plain View, so a widget of any type with this id satisfies the
     * lookup.
     */
    @NonNull
    public final View viewIconBg;

    /**
     * The constructor is private, so a binding exists only after bind has found every view.
     */
    private ItemFormV3Binding(@NonNull MaterialCardView rootView,
                              @NonNull ImageView ivFormIcon,
                              @NonNull LinearLayout layoutLastCollection,
                              @NonNull LinearLayout layoutProgress,
                              @NonNull ProgressBar progressForm,
                              @NonNull TextView tvCollectionsCount,
                              @NonNull TextView tvFormDescription,
                              @NonNull TextView tvFormTitle,
                              @NonNull TextView tvLastCollection,
                              @NonNull TextView tvNewBadge,
                              @NonNull TextView tvProgressPercent,
                              @NonNull View viewIconBg) {
        this.rootView = rootView;
        this.ivFormIcon = ivFormIcon;
        this.layoutLastCollection = layoutLastCollection;
        this.layoutProgress = layoutProgress;
        this.progressForm = progressForm;
        this.tvCollectionsCount = tvCollectionsCount;
        this.tvFormDescription = tvFormDescription;
        this.tvFormTitle = tvFormTitle;
        this.tvLastCollection = tvLastCollection;
        this.tvNewBadge = tvNewBadge;
        this.tvProgressPercent = tvProgressPercent;
        this.viewIconBg = viewIconBg;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFormV3Binding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFormV3Binding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent,
                                            boolean attachToParent) {
        // The parent is handed to the inflater only so it can derive layout params. Attaching is
        // always done separately by addView, which needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.item_form_v3, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFormV3Binding bind(@NonNull View rootView) {
        // id is updated before each lookup, so the message of the thrown exception always names
        // the view being searched for.
        int id;
        id = R.id.ivFormIcon;
        ImageView ivFormIcon = ViewBindings.findChildViewById(rootView, id);
        // Lookups run in the order of the code, and the first missing view throws. For example, if
        // both tvNewBadge and viewIconBg are absent, the message names only tvNewBadge, and
        // viewIconBg is never searched.
        if (ivFormIcon == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.layoutLastCollection;
        // findChildViewById is generic, so the view's type is checked only by the cast on
        // assignment. A view of another type with this id throws ClassCastException rather than
        // the missing-view exception.
        LinearLayout layoutLastCollection = ViewBindings.findChildViewById(rootView, id);
        if (layoutLastCollection == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.layoutProgress;
        LinearLayout layoutProgress = ViewBindings.findChildViewById(rootView, id);
        if (layoutProgress == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.progressForm;
        ProgressBar progressForm = ViewBindings.findChildViewById(rootView, id);
        if (progressForm == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvCollectionsCount;
        TextView tvCollectionsCount = ViewBindings.findChildViewById(rootView, id);
        if (tvCollectionsCount == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvFormDescription;
        TextView tvFormDescription = ViewBindings.findChildViewById(rootView, id);
        if (tvFormDescription == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvFormTitle;
        TextView tvFormTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvFormTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvLastCollection;
        TextView tvLastCollection = ViewBindings.findChildViewById(rootView, id);
        if (tvLastCollection == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvNewBadge;
        TextView tvNewBadge = ViewBindings.findChildViewById(rootView, id);
        if (tvNewBadge == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvProgressPercent;
        TextView tvProgressPercent = ViewBindings.findChildViewById(rootView, id);
        if (tvProgressPercent == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.viewIconBg;
        View viewIconBg = ViewBindings.findChildViewById(rootView, id);
        if (viewIconBg == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The cast to MaterialCardView runs only after all eleven lookups have succeeded. A root
        // of another type therefore fails here with ClassCastException.
        return new ItemFormV3Binding((MaterialCardView) rootView, ivFormIcon, layoutLastCollection,
                layoutProgress, progressForm, tvCollectionsCount, tvFormDescription, tvFormTitle,
                tvLastCollection, tvNewBadge, tvProgressPercent, viewIconBg);
    }
}
