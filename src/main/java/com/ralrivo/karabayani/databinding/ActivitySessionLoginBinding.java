/*
 * Gives typed access to the activity_session_login layout, whose root is a ScrollView holding two
 * text inputs, a progress bar, a login button and several text labels. inflate creates the tree
 * and passes it to bind. bind can also be called directly on a tree that already exists. bind
 * resolves all ten views in turn and throws a NullPointerException naming the first one that is
 * absent. An instance therefore exists only when the whole set was found, and callers can use any
 * field without a null test.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.ralrivo.karabayani.R;

public final class ActivitySessionLoginBinding implements ViewBinding {

    /**
     * Held as a ScrollView because bind casts the root to that type; a layout rooted in anything
     * else fails at that cast.
     */
    private final ScrollView rootView;

    @NonNull
    public final MaterialButton btnSessionLogin;
    @NonNull
    public final EditText etLogin;
    @NonNull
    public final EditText etPassword;
    @NonNull
    public final ProgressBar progressSession;
    @NonNull
    public final TextView tvChangeAccount;
    @NonNull
    public final TextView tvSessionCampaign;
    @NonNull
    public final TextView tvSessionCode;
    @NonNull
    public final TextView tvSessionError;
    @NonNull
    public final TextView tvSessionUserName;
    @NonNull
    public final TextView tvSessionUserRole;

    /**
     * Reachable only from bind, which passes the views in the same order as the parameters;
     * swapping two arguments of the same type, such as the two EditTexts, would compile but bind
     * the wrong fields.
     */
    private ActivitySessionLoginBinding(@NonNull ScrollView rootView,
                                        @NonNull MaterialButton btnSessionLogin,
                                        @NonNull EditText etLogin,
                                        @NonNull EditText etPassword,
                                        @NonNull ProgressBar progressSession,
                                        @NonNull TextView tvChangeAccount,
                                        @NonNull TextView tvSessionCampaign,
                                        @NonNull TextView tvSessionCode,
                                        @NonNull TextView tvSessionError,
                                        @NonNull TextView tvSessionUserName,
                                        @NonNull TextView tvSessionUserRole) {
        this.rootView = rootView;
        this.btnSessionLogin = btnSessionLogin;
        this.etLogin = etLogin;
        this.etPassword = etPassword;
        this.progressSession = progressSession;
        this.tvChangeAccount = tvChangeAccount;
        this.tvSessionCampaign = tvSessionCampaign;
        this.tvSessionCode = tvSessionCode;
        this.tvSessionError = tvSessionError;
        this.tvSessionUserName = tvSessionUserName;
        this.tvSessionUserRole = tvSessionUserRole;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySessionLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Builds the view detached and with no parent LayoutParams; this suits a tree that a
        // caller sets directly as an activity's content.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySessionLoginBinding inflate(@NonNull LayoutInflater inflater,
                                                      @Nullable ViewGroup parent,
                                                      boolean attachToParent) {
        // False is always given to the inflater, so it returns the layout's own root. When
        // attachToParent is true the root is added to the parent afterwards, and bind still
        // searches from the root rather than from the parent.
        View root = inflater.inflate(R.layout.activity_session_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySessionLoginBinding bind(@NonNull View rootView) {
        // A single id variable is shared by all lookups, so that the value passed to missing() is
        // always the ID of the lookup that just failed.
        int id;
        id = R.id.btnSessionLogin;
        // The lookup searches the descendants of rootView. The assignment casts the result to the
        // declared type, so an ID reused for a view of another class fails with a
        // ClassCastException instead of returning null.
        MaterialButton btnSessionLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnSessionLogin == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.etLogin;
        // etLogin and etPassword are both EditText; each is found only by its own ID, so the two
        // cannot be confused here even though they share a type.
        EditText etLogin = ViewBindings.findChildViewById(rootView, id);
        if (etLogin == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.etPassword;
        EditText etPassword = ViewBindings.findChildViewById(rootView, id);
        if (etPassword == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.progressSession;
        // The ProgressBar is required as well, so a layout variant without it cannot be bound at
        // all.
        ProgressBar progressSession = ViewBindings.findChildViewById(rootView, id);
        if (progressSession == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.tvChangeAccount;
        TextView tvChangeAccount = ViewBindings.findChildViewById(rootView, id);
        if (tvChangeAccount == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.tvSessionCampaign;
        TextView tvSessionCampaign = ViewBindings.findChildViewById(rootView, id);
        if (tvSessionCampaign == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.tvSessionCode;
        TextView tvSessionCode = ViewBindings.findChildViewById(rootView, id);
        if (tvSessionCode == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.tvSessionError;
        TextView tvSessionError = ViewBindings.findChildViewById(rootView, id);
        if (tvSessionError == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.tvSessionUserName;
        TextView tvSessionUserName = ViewBindings.findChildViewById(rootView, id);
        if (tvSessionUserName == null) {
            throw new NullPointerException(missing(rootView, id));
        }
        id = R.id.tvSessionUserRole;
        TextView tvSessionUserRole = ViewBindings.findChildViewById(rootView, id);
        if (tvSessionUserRole == null) {
            throw new NullPointerException(missing(rootView, id));
        }

        // The cast to ScrollView comes last, so a missing child is reported before any problem
        // with the root type.
        return new ActivitySessionLoginBinding(
                (ScrollView) rootView,
                btnSessionLogin,
                etLogin,
                etPassword,
                progressSession,
                tvChangeAccount,
                tvSessionCampaign,
                tvSessionCode,
                tvSessionError,
                tvSessionUserName,
                tvSessionUserRole);
    }

    private static String missing(View rootView, int id) {
        // The message carries the resource name, for example one ending in id/etPassword, which is
        // easier to find in the layout than the integer ID.
        return "Missing required view with ID: "
                + rootView.getResources().getResourceName(id);
    }
}
