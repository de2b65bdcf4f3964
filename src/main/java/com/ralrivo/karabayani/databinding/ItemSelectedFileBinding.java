/*
 * Binds the selected-file item layout R.layout.item_selected_file. inflate creates the view tree
 * and passes it to bind. bind fetches an ImageButton, an ImageView and two TextViews under the
 * root and keeps them, with the root card, in final public fields. It checks the views in order
 * and throws on the first one that is absent, so a returned binding never holds a null view.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.ralrivo.karabayani.R;

/**
 * View Binding pour item_selected_file.xml
 */
public final class ItemSelectedFileBinding implements ViewBinding {

    /**
     * This field is filled by casting the view given to bind, so that view must be a
     * MaterialCardView.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageButton btnRemoveFile;

    @NonNull
    public final ImageView ivFileThumbnail;

    @NonNull
    public final TextView tvFileName;

    @NonNull
    public final TextView tvFileSize;

    /**
     * The constructor is private, so instances are created only by bind, once all four views are
     * found.
     */
    private ItemSelectedFileBinding(@NonNull MaterialCardView rootView,
                                    @NonNull ImageButton btnRemoveFile,
                                    @NonNull ImageView ivFileThumbnail,
                                    @NonNull TextView tvFileName,
                                    @NonNull TextView tvFileSize) {
        this.rootView = rootView;
        this.btnRemoveFile = btnRemoveFile;
        this.ivFileThumbnail = ivFileThumbnail;
        this.tvFileName = tvFileName;
        this.tvFileSize = tvFileSize;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSelectedFileBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the root is inflated with no layout params taken from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemSelectedFileBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent,
                                                  boolean attachToParent) {
        // The parent lends its layout params to the inflated root, but attaching is left to
        // addView. When attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.item_selected_file, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSelectedFileBinding bind(@NonNull View rootView) {
        // id tracks the view currently being searched, so the exception can name it.
        int id;
        id = R.id.btnRemoveFile;
        ImageButton btnRemoveFile = ViewBindings.findChildViewById(rootView, id);
        // The button is checked first. If it and the thumbnail are both missing, only the button's
        // resource name appears in the message.
        if (btnRemoveFile == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.ivFileThumbnail;
        ImageView ivFileThumbnail = ViewBindings.findChildViewById(rootView, id);
        if (ivFileThumbnail == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvFileName;
        TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
        if (tvFileName == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.tvFileSize;
        TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
        if (tvFileSize == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // The root is cast only after all four lookups succeed. A root that is not a
        // MaterialCardView fails here with ClassCastException.
        return new ItemSelectedFileBinding((MaterialCardView) rootView, btnRemoveFile,
                ivFileThumbnail, tvFileName, tvFileSize);
    }
}
