/*
 * Binds the views of the activity_select_forms_download layout to typed final fields, so callers
 * can reach them without repeated lookups. A caller either inflates the layout through one of the
 * two inflate methods, both of which end in bind, or passes an already inflated tree straight to
 * bind. bind looks up all eight child views by ID in a fixed order and throws at the first one it
 * cannot find. The private constructor runs only after every lookup has succeeded, so every public
 * field of a returned instance is non-null.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.ralrivo.karabayani.R;

public final class ActivitySelectFormsDownloadBinding implements ViewBinding {

    /**
     * Top of the inflated tree. It is kept apart from the child fields and exposed only through
     * getRoot, which is the view a host sets as its content.
     */
    private final CoordinatorLayout rootView;

    @NonNull
    public final MaterialButton btnCancel;
    @NonNull
    public final MaterialButton btnDownload;
    @NonNull
    public final MaterialCheckBox cbSelectAll;
    @NonNull
    public final LinearLayout layoutEmpty;
    @NonNull
    public final LinearLayout layoutLoading;
    @NonNull
    public final RecyclerView rvAvailableForms;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final TextView tvAvailableForms;

    /**
     * Private so that instances come only from bind, after each required view has been found.
     */
    private ActivitySelectFormsDownloadBinding(@NonNull CoordinatorLayout rootView,
                                               @NonNull MaterialButton btnCancel,
                                               @NonNull MaterialButton btnDownload,
                                               @NonNull MaterialCheckBox cbSelectAll,
                                               @NonNull LinearLayout layoutEmpty,
                                               @NonNull LinearLayout layoutLoading,
                                               @NonNull RecyclerView rvAvailableForms,
                                               @NonNull MaterialToolbar toolbar,
                                               @NonNull TextView tvAvailableForms) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnDownload = btnDownload;
        this.cbSelectAll = cbSelectAll;
        this.layoutEmpty = layoutEmpty;
        this.layoutLoading = layoutLoading;
        this.rvAvailableForms = rvAvailableForms;
        this.toolbar = toolbar;
        this.tvAvailableForms = tvAvailableForms;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySelectFormsDownloadBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has no container to build LayoutParams for the root, so the
        // root's layout_ attributes are ignored; use the three-argument form when the view is
        // meant for a specific container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySelectFormsDownloadBinding inflate(@NonNull LayoutInflater inflater,
                                                             @Nullable ViewGroup parent,
                                                             boolean attachToParent) {
        // The attach flag passed to the inflater is always false. The parent is still passed so
        // the root's layout_ attributes become LayoutParams of the parent's type. Attaching is
        // done by hand below, because with true the inflater would return the parent and bind
        // would then search from the wrong view.
        View root = inflater.inflate(R.layout.activity_select_forms_download, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySelectFormsDownloadBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup so that, if a lookup fails, missing() reports
        // exactly that ID.
        int id;
        id = R.id.btnCancel;
        // findChildViewById is generic, so the result is cast to MaterialButton on assignment; a
        // view of another class under this ID fails there with a ClassCastException. If both
        // buttons were absent, the error would name btnCancel, because it is checked first.
        MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
        if (btnCancel == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.btnDownload;
        MaterialButton btnDownload = ViewBindings.findChildViewById(rootView, id);
        if (btnDownload == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.cbSelectAll;
        MaterialCheckBox cbSelectAll = ViewBindings.findChildViewById(rootView, id);
        if (cbSelectAll == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.layoutEmpty;
        LinearLayout layoutEmpty = ViewBindings.findChildViewById(rootView, id);
        if (layoutEmpty == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.layoutLoading;
        LinearLayout layoutLoading = ViewBindings.findChildViewById(rootView, id);
        if (layoutLoading == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.rvAvailableForms;
        RecyclerView rvAvailableForms = ViewBindings.findChildViewById(rootView, id);
        if (rvAvailableForms == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.tvAvailableForms;
        TextView tvAvailableForms = ViewBindings.findChildViewById(rootView, id);
        if (tvAvailableForms == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        // The cast requires the root of the tree to be a CoordinatorLayout; any other root type
        // throws a ClassCastException here, after all the lookups have passed.
        return new ActivitySelectFormsDownloadBinding(
                (CoordinatorLayout) rootView, btnCancel, btnDownload, cbSelectAll,
                layoutEmpty, layoutLoading, rvAvailableForms, toolbar, tvAvailableForms);
    }

    private static String missing(View rootView, int id) {
        // getResourceName gives the full package:type/entry name, so a layout without the download
        // button yields a message ending in id/btnDownload rather than a bare integer.
        return "Missing required view with ID: "
                + rootView.getResources().getResourceName(id);
    }
}
