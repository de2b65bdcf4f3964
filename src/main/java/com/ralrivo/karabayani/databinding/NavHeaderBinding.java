/*
 * Binds the nav_header layout, a LinearLayout root, to typed fields for the avatar image and the
 * email, name and role texts. Either inflate overload creates the tree and calls bind. bind
 * fetches the four children in the order avatar, email, name, role. The first one absent stops the
 * search and raises an exception carrying its resource name; otherwise the binding is built with
 * every field non-null.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralrivo.karabayani.R;

/**
 * ViewBinding pour nav_header.xml
 */
public final class NavHeaderBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView ivNavAvatar;

    @NonNull
    public final TextView tvNavUserEmail;

    @NonNull
    public final TextView tvNavUserName;

    @NonNull
    public final TextView tvNavUserRole;

    private NavHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView ivNavAvatar,
            @NonNull TextView tvNavUserEmail,
            @NonNull TextView tvNavUserName,
            @NonNull TextView tvNavUserRole) {
        this.rootView = rootView;
        this.ivNavAvatar = ivNavAvatar;
        this.tvNavUserEmail = tvNavUserEmail;
        this.tvNavUserName = tvNavUserName;
        this.tvNavUserRole = tvNavUserRole;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NavHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent supplies layout params while false prevents attaching, so bind receives the
        // layout root rather than the parent.
        View root = inflater.inflate(R.layout.nav_header, parent, false);
        if (attachToParent) {
            // Attaching needs a non-null parent; the one-argument overload passes null with false
            // and skips this.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NavHeaderBinding bind(@NonNull View rootView) {
        // If the avatar, email and name are found but the role view is not, id holds
        // R.id.tvNavUserRole and the message ends with that resource name.
        int id;
        id = R.id.ivNavAvatar;
        ImageView ivNavAvatar = ViewBindings.findChildViewById(rootView, id);
        if (ivNavAvatar != null) {
            id = R.id.tvNavUserEmail;
            TextView tvNavUserEmail = ViewBindings.findChildViewById(rootView, id);
            if (tvNavUserEmail != null) {
                id = R.id.tvNavUserName;
                TextView tvNavUserName = ViewBindings.findChildViewById(rootView, id);
                if (tvNavUserName != null) {
                    id = R.id.tvNavUserRole;
                    TextView tvNavUserRole = ViewBindings.findChildViewById(rootView, id);
                    if (tvNavUserRole != null) {
                        // Throws ClassCastException if the root is not a LinearLayout.
                        return new NavHeaderBinding((LinearLayout) rootView, ivNavAvatar, tvNavUserEmail, tvNavUserName,
                                tvNavUserRole);
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the stored ID into a
        // readable name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
