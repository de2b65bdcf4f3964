/*
 * Maps the activity_settings layout to typed fields: a set of cards, toggle switches, text labels
 * and a toolbar under a CoordinatorLayout root. Unlike a binding where every view is required,
 * bind here treats the views in two groups. Eleven views must exist, and bind throws at the first
 * one missing. Seven others (five cards, one switch and tvServerUrl) are looked up but may be
 * absent, in which case their fields hold null. Code that uses the result must check the @Nullable
 * fields before touching them; the @NonNull ones are guaranteed by bind.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.ralrivo.karabayani.R;

public final class ActivitySettingsBinding implements ViewBinding {

    /**
     * Root of the tree, cast to CoordinatorLayout in bind and returned by getRoot.
     */
    private final CoordinatorLayout rootView;

    @NonNull
    public final MaterialCardView cardClearCache;
    @NonNull
    public final MaterialCardView cardExportData;
    /**
     * May be null. bind does no check on this lookup, so a tree without a view with this ID still
     * binds and leaves the field null; calling a method on it without a test throws.
     */
    @Nullable
    public final MaterialCardView cardHelp;
    @Nullable
    public final MaterialCardView cardLogout;
    @Nullable
    public final MaterialCardView cardResetApp;
    @Nullable
    public final MaterialCardView cardServerConfig;
    @Nullable
    public final MaterialCardView cardStatistics;
    @NonNull
    public final SwitchMaterial switchAutoDraft;
    @NonNull
    public final SwitchMaterial switchAutoGPS;
    /**
     * The only switch that may be missing. The other six switches are checked in bind, so unlike
     * them this one needs a null test before its state is read or set.
     */
    @Nullable
    public final SwitchMaterial switchAutoLock;
    @NonNull
    public final SwitchMaterial switchDarkMode;
    @NonNull
    public final SwitchMaterial switchStrictValidation;
    @NonNull
    public final SwitchMaterial switchSyncNotifications;
    @NonNull
    public final SwitchMaterial switchWifiOnly;
    @NonNull
    public final MaterialToolbar toolbar;
    @NonNull
    public final TextView tvAppVersion;
    @NonNull
    public final TextView tvCacheSize;
    /**
     * Nullable, unlike the other two TextViews. A null here means the tree had no view with this
     * ID, not that the text is empty.
     */
    @Nullable
    public final TextView tvServerUrl;

    /**
     * Private; bind is the only caller and decides, field by field, whether null may reach it.
     */
    private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
            @NonNull MaterialCardView cardClearCache,
            @NonNull MaterialCardView cardExportData,
            @Nullable MaterialCardView cardHelp,
            @Nullable MaterialCardView cardLogout,
            @Nullable MaterialCardView cardResetApp,
            @Nullable MaterialCardView cardServerConfig,
            @Nullable MaterialCardView cardStatistics,
            @NonNull SwitchMaterial switchAutoDraft,
            @NonNull SwitchMaterial switchAutoGPS,
            @Nullable SwitchMaterial switchAutoLock,
            @NonNull SwitchMaterial switchDarkMode,
            @NonNull SwitchMaterial switchStrictValidation,
            @NonNull SwitchMaterial switchSyncNotifications,
            @NonNull SwitchMaterial switchWifiOnly,
            @NonNull MaterialToolbar toolbar,
            @NonNull TextView tvAppVersion,
            @NonNull TextView tvCacheSize,
            @Nullable TextView tvServerUrl) {
        this.rootView = rootView;
        this.cardClearCache = cardClearCache;
        this.cardExportData = cardExportData;
        this.cardHelp = cardHelp;
        this.cardLogout = cardLogout;
        this.cardResetApp = cardResetApp;
        this.cardServerConfig = cardServerConfig;
        this.cardStatistics = cardStatistics;
        this.switchAutoDraft = switchAutoDraft;
        this.switchAutoGPS = switchAutoGPS;
        this.switchAutoLock = switchAutoLock;
        this.switchDarkMode = switchDarkMode;
        this.switchStrictValidation = switchStrictValidation;
        this.switchSyncNotifications = switchSyncNotifications;
        this.switchWifiOnly = switchWifiOnly;
        this.toolbar = toolbar;
        this.tvAppVersion = tvAppVersion;
        this.tvCacheSize = tvCacheSize;
        this.tvServerUrl = tvServerUrl;
    }

    @NonNull
    @Override
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent and no attaching, for a tree used as a whole screen.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Not attaching at inflate time means the inflater returns this layout's root, which bind
        // needs. The parent, if any, still supplies the LayoutParams type for that root.
        View root = inflater.inflate(R.layout.activity_settings, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    @NonNull
    public static ActivitySettingsBinding bind(@NonNull View rootView) {
        // id is reused for every lookup, so that missing() always names the view whose check just
        // failed.
        int id;
        id = R.id.cardClearCache;
        MaterialCardView cardClearCache = ViewBindings.findChildViewById(rootView, id);
        // Required views throw at once, so a tree lacking cardClearCache never reaches the later
        // lookups.
        if (cardClearCache == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.cardExportData;
        MaterialCardView cardExportData = ViewBindings.findChildViewById(rootView, id);
        if (cardExportData == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.cardHelp;
        // No null check follows this lookup or the next four; an absent card leaves its local
        // null, and the null is passed to the constructor unchanged.
        MaterialCardView cardHelp = ViewBindings.findChildViewById(rootView, id);

        id = R.id.cardLogout;
        MaterialCardView cardLogout = ViewBindings.findChildViewById(rootView, id);

        id = R.id.cardResetApp;
        MaterialCardView cardResetApp = ViewBindings.findChildViewById(rootView, id);

        id = R.id.cardServerConfig;
        MaterialCardView cardServerConfig = ViewBindings.findChildViewById(rootView, id);

        id = R.id.cardStatistics;
        MaterialCardView cardStatistics = ViewBindings.findChildViewById(rootView, id);

        id = R.id.switchAutoDraft;
        SwitchMaterial switchAutoDraft = ViewBindings.findChildViewById(rootView, id);
        // From here the switches are required except switchAutoLock below. For example, a tree
        // with switchAutoDraft but without switchAutoGPS fails on the switchAutoGPS check, and the
        // message names that ID.
        if (switchAutoDraft == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.switchAutoGPS;
        SwitchMaterial switchAutoGPS = ViewBindings.findChildViewById(rootView, id);
        if (switchAutoGPS == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.switchAutoLock;
        // Optional lookup with no check, matching the @Nullable field.
        SwitchMaterial switchAutoLock = ViewBindings.findChildViewById(rootView, id);

        id = R.id.switchDarkMode;
        SwitchMaterial switchDarkMode = ViewBindings.findChildViewById(rootView, id);
        if (switchDarkMode == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.switchStrictValidation;
        SwitchMaterial switchStrictValidation = ViewBindings.findChildViewById(rootView, id);
        if (switchStrictValidation == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.switchSyncNotifications;
        SwitchMaterial switchSyncNotifications = ViewBindings.findChildViewById(rootView, id);
        if (switchSyncNotifications == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.switchWifiOnly;
        SwitchMaterial switchWifiOnly = ViewBindings.findChildViewById(rootView, id);
        if (switchWifiOnly == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        // Required. The assignment also casts the view to MaterialToolbar, so a view of another
        // class with this ID throws a ClassCastException rather than a NullPointerException.
        if (toolbar == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvAppVersion;
        TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
        if (tvAppVersion == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvCacheSize;
        TextView tvCacheSize = ViewBindings.findChildViewById(rootView, id);
        if (tvCacheSize == null) throw new NullPointerException(missing(rootView, id));

        id = R.id.tvServerUrl;
        // Last lookup and optional, so a tree without it still reaches the constructor.
        TextView tvServerUrl = ViewBindings.findChildViewById(rootView, id);

        // Arguments follow the constructor's order exactly. Several neighbours share a type, so a
        // swap would compile but bind, for instance, switchDarkMode into switchAutoLock's field.
        return new ActivitySettingsBinding((CoordinatorLayout) rootView,
                cardClearCache, cardExportData, cardHelp, cardLogout,
                cardResetApp, cardServerConfig, cardStatistics,
                switchAutoDraft, switchAutoGPS, switchAutoLock,
                switchDarkMode, switchStrictValidation, switchSyncNotifications,
                switchWifiOnly, toolbar, tvAppVersion, tvCacheSize, tvServerUrl);
    }

    private static String missing(@NonNull View rootView, int id) {
        // Built only for the required views; getResourceName turns the integer ID into a
        // package:type/entry name for the exception message.
        return "Missing required view with ID: "
                + rootView.getResources().getResourceName(id);
    }
}
