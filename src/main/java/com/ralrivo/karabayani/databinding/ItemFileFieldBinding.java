/*
 * Binds the views of a file-picking form field laid out in a LinearLayout: a label, an error text,
 * an add button and a RecyclerView for chosen files. inflate builds R.layout.item_file_field and
 * hands the root to bind, which finds the four children by id in order. The root is cast to
 * LinearLayout only after every child has been found, and the first missing id is reported by name
 * in a NullPointerException.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ralrivo.karabayani.R;

/**
 * ✅ BINDING COMPLET POUR ITEM FILE FIELD
 * ViewBinding pour item_file_field.xml
 */
public final class ItemFileFieldBinding implements ViewBinding {
    /**
     * Root is a LinearLayout, not a card, and unlike the card bindings no public field aliases it;
     * callers reach it only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnAddFile;

    /**
     * Only the reference is held here; this class sets no adapter or layout manager on the list.
     */
    @NonNull
    public final RecyclerView rvSelectedFiles;

    @NonNull
    public final TextView tvFileFieldError;

    @NonNull
    public final TextView tvFileFieldLabel;

    private ItemFileFieldBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton btnAddFile,
            @NonNull RecyclerView rvSelectedFiles,
            @NonNull TextView tvFileFieldError,
            @NonNull TextView tvFileFieldLabel) {
        this.rootView = rootView;
        this.btnAddFile = btnAddFile;
        this.rvSelectedFiles = rvSelectedFiles;
        this.tvFileFieldError = tvFileFieldError;
        this.tvFileFieldLabel = tvFileFieldLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFileFieldBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFileFieldBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the LinearLayout itself comes back; with true the inflater
        // would return parent, and the cast in bind would apply to the wrong view.
        View root = inflater.inflate(R.layout.item_file_field, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFileFieldBinding bind(@NonNull View rootView) {
        // Tracks the current lookup's id so the error path can name whichever child was absent.
        int id;
        missingId:
        {
            // Lookups start directly with children, because the root type is not checked until the
            // constructor call below.
            id = R.id.btnAddFile;
            MaterialButton btnAddFile = ViewBindings.findChildViewById(rootView, id);
            if (btnAddFile == null) {
                break missingId;
            }

            id = R.id.rvSelectedFiles;
            RecyclerView rvSelectedFiles = ViewBindings.findChildViewById(rootView, id);
            if (rvSelectedFiles == null) {
                break missingId;
            }

            id = R.id.tvFileFieldError;
            TextView tvFileFieldError = ViewBindings.findChildViewById(rootView, id);
            if (tvFileFieldError == null) {
                break missingId;
            }

            id = R.id.tvFileFieldLabel;
            TextView tvFileFieldLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvFileFieldLabel == null) {
                break missingId;
            }

            // The cast to LinearLayout happens only here, so a root of another type fails with
            // ClassCastException after all four children were found, not before.
            return new ItemFileFieldBinding(
                    (LinearLayout) rootView,
                    btnAddFile,
                    rvSelectedFiles,
                    tvFileFieldError,
                    tvFileFieldLabel);
        }
        // Example: if tvFileFieldLabel is missing, the first three lookups succeed, the block
        // breaks at the last one, and the message names R.id.tvFileFieldLabel.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
