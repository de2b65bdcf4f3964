/*
 * Binds the views of the activity_main layout, whose root is a DrawerLayout, to typed public
 * fields so callers can reach them without their own lookups. The two inflate methods inflate
 * R.layout.activity_main, may add the result to a parent, and pass the root to bind. bind can also
 * be called directly on a root that was inflated elsewhere. bind looks up each required id under
 * the root. It then either returns a fully filled binding through the private constructor or
 * throws a NullPointerException naming the first missing id. A built instance therefore holds no
 * null view, and its fields never change after construction.
 */
package com.ralrivo.karabayani.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.navigation.NavigationView;
import com.ralrivo.karabayani.R;

// com/ralrivo/karabayani/databinding/ActivityMainBinding.java — binding ViewBinding pour activity_main.xml

@SuppressWarnings("ALL")
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The root of the inflated layout, returned by getRoot. It is kept private and typed as
     * DrawerLayout because bind casts the root it receives to that class.
     */
    @NonNull
    private final DrawerLayout rootView;

    /**
     * Every public view field is final and non-null, because bind calls the constructor only after
     * each lookup has returned a view.
     */
    @NonNull
    public final LinearLayout btnAddCampaign;

    @NonNull
    public final LinearLayout btnDownloadForms;

    @NonNull
    public final MaterialButton btnDownloadFormsEmpty;

    @NonNull
    public final ImageButton btnMenu;

    @NonNull
    public final ImageButton btnProfile;

    @NonNull
    public final ImageButton btnProfileMain;

    @NonNull
    public final ImageButton btnStartForm;

    @NonNull
    public final MaterialButton btnSwitchCampaign;

    @NonNull
    public final MaterialButton btnSyncData;

    @NonNull
    public final MaterialButton btnViewAllForms;

    @NonNull
    public final ImageButton btnViewCampaigns;

    @NonNull
    public final LinearLayout cardDrafts;

    @NonNull
    public final LinearLayout cardForms;

    @NonNull
    public final MaterialCardView cardMainProfile;

    @NonNull
    public final MaterialCardView cardNoCampaigns;

    @NonNull
    public final MaterialCardView cardNoForms;

    @NonNull
    public final LinearLayout cardPending;

    @NonNull
    public final LinearLayout cardSynced;

    /**
     * This is the same object as rootView. bind gets it by casting the root rather than by an id
     * lookup, so it has no matching R.id check.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final NavigationView navigationView;

    @NonNull
    public final RecyclerView rvCampaigns;

    @NonNull
    public final RecyclerView rvForms;

    @NonNull
    public final LinearLayout sectionCampaigns;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final TextView tvCampaignsCount;

    @NonNull
    public final TextView tvDraftsCount;

    @NonNull
    public final TextView tvFormsAvailable;

    @NonNull
    public final TextView tvFormsCampaignName;

    @NonNull
    public final TextView tvFormsCount;

    @NonNull
    public final TextView tvGroupCode;

    @NonNull
    public final TextView tvPendingCount;

    @NonNull
    public final TextView tvSyncStatus;

    @NonNull
    public final TextView tvSyncedCount;

    @NonNull
    public final TextView tvToolbarSubtitle;

    @NonNull
    public final TextView tvUserInitials;

    @NonNull
    public final TextView tvUserName;

    @NonNull
    public final TextView tvUserRole;

    @NonNull
    public final TextView tvWelcome;

    @NonNull
    public final TextView tvWorkStatus;

    /**
     * The constructor is private, so bind is the only way to create an instance, which keeps the
     * all-views-found rule. Many parameters share a type (twenty TextViews, several ImageButtons
     * and LinearLayouts), so swapping two of them in bind's call would still compile and would
     * silently bind the wrong views.
     */
    private ActivityMainBinding(@NonNull DrawerLayout rootView,
            @NonNull LinearLayout btnAddCampaign, @NonNull LinearLayout btnDownloadForms,
            @NonNull MaterialButton btnDownloadFormsEmpty, @NonNull ImageButton btnMenu,
            @NonNull ImageButton btnProfile, @NonNull ImageButton btnProfileMain,
            @NonNull ImageButton btnStartForm, @NonNull MaterialButton btnSwitchCampaign,
            @NonNull MaterialButton btnSyncData, @NonNull MaterialButton btnViewAllForms,
            @NonNull ImageButton btnViewCampaigns, @NonNull LinearLayout cardDrafts,
            @NonNull LinearLayout cardForms, @NonNull MaterialCardView cardMainProfile,
            @NonNull MaterialCardView cardNoCampaigns, @NonNull MaterialCardView cardNoForms,
            @NonNull LinearLayout cardPending, @NonNull LinearLayout cardSynced,
            @NonNull DrawerLayout drawerLayout, @NonNull NavigationView navigationView,
            @NonNull RecyclerView rvCampaigns, @NonNull RecyclerView rvForms,
            @NonNull LinearLayout sectionCampaigns, @NonNull Toolbar toolbar,
            @NonNull TextView tvCampaignsCount, @NonNull TextView tvDraftsCount,
            @NonNull TextView tvFormsAvailable, @NonNull TextView tvFormsCampaignName,
            @NonNull TextView tvFormsCount, @NonNull TextView tvGroupCode,
            @NonNull TextView tvPendingCount, @NonNull TextView tvSyncStatus,
            @NonNull TextView tvSyncedCount, @NonNull TextView tvToolbarSubtitle,
            @NonNull TextView tvUserInitials, @NonNull TextView tvUserName,
            @NonNull TextView tvUserRole, @NonNull TextView tvWelcome,
            @NonNull TextView tvWorkStatus) {
        // The assignments only copy references. The binding and the view tree share the same view
        // objects, so changes made through a field show up on screen.
        this.rootView = rootView;
        this.btnAddCampaign = btnAddCampaign;
        this.btnDownloadForms = btnDownloadForms;
        this.btnDownloadFormsEmpty = btnDownloadFormsEmpty;
        this.btnMenu = btnMenu;
        this.btnProfile = btnProfile;
        this.btnProfileMain = btnProfileMain;
        this.btnStartForm = btnStartForm;
        this.btnSwitchCampaign = btnSwitchCampaign;
        this.btnSyncData = btnSyncData;
        this.btnViewAllForms = btnViewAllForms;
        this.btnViewCampaigns = btnViewCampaigns;
        this.cardDrafts = cardDrafts;
        this.cardForms = cardForms;
        this.cardMainProfile = cardMainProfile;
        this.cardNoCampaigns = cardNoCampaigns;
        this.cardNoForms = cardNoForms;
        this.cardPending = cardPending;
        this.cardSynced = cardSynced;
        this.drawerLayout = drawerLayout;
        this.navigationView = navigationView;
        this.rvCampaigns = rvCampaigns;
        this.rvForms = rvForms;
        this.sectionCampaigns = sectionCampaigns;
        this.toolbar = toolbar;
        this.tvCampaignsCount = tvCampaignsCount;
        this.tvDraftsCount = tvDraftsCount;
        this.tvFormsAvailable = tvFormsAvailable;
        this.tvFormsCampaignName = tvFormsCampaignName;
        this.tvFormsCount = tvFormsCount;
        this.tvGroupCode = tvGroupCode;
        this.tvPendingCount = tvPendingCount;
        this.tvSyncStatus = tvSyncStatus;
        this.tvSyncedCount = tvSyncedCount;
        this.tvToolbarSubtitle = tvToolbarSubtitle;
        this.tvUserInitials = tvUserInitials;
        this.tvUserName = tvUserName;
        this.tvUserRole = tvUserRole;
        this.tvWelcome = tvWelcome;
        this.tvWorkStatus = tvWorkStatus;
    }

    /**
     * Returns the DrawerLayout root, which is the object an activity would pass to setContentView.
     */
    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    /**
     * Shortcut for inflating with no parent and no attach, so the root gets no layout params from
     * a parent.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, because parent.addView
     * is called on it directly.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false is always passed to the inflater, so it never attaches the view itself. A non-null
        // parent is still used here to build the root's layout params, and attaching is done
        // separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // The freshly inflated root goes through the same checks as any other root, so a layout
        // missing an id fails here as well.
        return bind(root);
    }

    /**
     * Looks up each required view among the descendants of rootView, in the same order as the
     * fields. The first view not found stops the search, and its resource name goes into the
     * NullPointerException message, for example "Missing required view with ID:
     * com.ralrivo.karabayani:id/tvWelcome". Later views are then not looked up at all.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first view that is missing.
        int id;
        missingId: {
            // Each step sets id before the lookup, so that after a break the variable holds the id
            // that failed. Setting it after the lookup would make the error name the previous
            // view.
            id = R.id.btnAddCampaign;
            // findChildViewById is generic, so the returned view is cast to the local variable's
            // class. A view that has this id but a different class throws ClassCastException here
            // instead of being reported as missing.
            LinearLayout btnAddCampaign = ViewBindings.findChildViewById(rootView, id);
            if (btnAddCampaign == null) {
                break missingId;
            }

            id = R.id.btnDownloadForms;
            LinearLayout btnDownloadForms = ViewBindings.findChildViewById(rootView, id);
            if (btnDownloadForms == null) {
                break missingId;
            }

            id = R.id.btnDownloadFormsEmpty;
            MaterialButton btnDownloadFormsEmpty = ViewBindings.findChildViewById(rootView, id);
            if (btnDownloadFormsEmpty == null) {
                break missingId;
            }

            id = R.id.btnMenu;
            ImageButton btnMenu = ViewBindings.findChildViewById(rootView, id);
            if (btnMenu == null) {
                break missingId;
            }

            id = R.id.btnProfile;
            ImageButton btnProfile = ViewBindings.findChildViewById(rootView, id);
            if (btnProfile == null) {
                break missingId;
            }

            id = R.id.btnProfileMain;
            ImageButton btnProfileMain = ViewBindings.findChildViewById(rootView, id);
            if (btnProfileMain == null) {
                break missingId;
            }

            id = R.id.btnStartForm;
            ImageButton btnStartForm = ViewBindings.findChildViewById(rootView, id);
            if (btnStartForm == null) {
                break missingId;
            }

            id = R.id.btnSwitchCampaign;
            MaterialButton btnSwitchCampaign = ViewBindings.findChildViewById(rootView, id);
            if (btnSwitchCampaign == null) {
                break missingId;
            }

            id = R.id.btnSyncData;
            MaterialButton btnSyncData = ViewBindings.findChildViewById(rootView, id);
            if (btnSyncData == null) {
                break missingId;
            }

            id = R.id.btnViewAllForms;
            MaterialButton btnViewAllForms = ViewBindings.findChildViewById(rootView, id);
            if (btnViewAllForms == null) {
                break missingId;
            }

            id = R.id.btnViewCampaigns;
            ImageButton btnViewCampaigns = ViewBindings.findChildViewById(rootView, id);
            if (btnViewCampaigns == null) {
                break missingId;
            }

            id = R.id.cardDrafts;
            LinearLayout cardDrafts = ViewBindings.findChildViewById(rootView, id);
            if (cardDrafts == null) {
                break missingId;
            }

            id = R.id.cardForms;
            LinearLayout cardForms = ViewBindings.findChildViewById(rootView, id);
            if (cardForms == null) {
                break missingId;
            }

            id = R.id.cardMainProfile;
            MaterialCardView cardMainProfile = ViewBindings.findChildViewById(rootView, id);
            if (cardMainProfile == null) {
                break missingId;
            }

            id = R.id.cardNoCampaigns;
            MaterialCardView cardNoCampaigns = ViewBindings.findChildViewById(rootView, id);
            if (cardNoCampaigns == null) {
                break missingId;
            }

            id = R.id.cardNoForms;
            MaterialCardView cardNoForms = ViewBindings.findChildViewById(rootView, id);
            if (cardNoForms == null) {
                break missingId;
            }

            id = R.id.cardPending;
            LinearLayout cardPending = ViewBindings.findChildViewById(rootView, id);
            if (cardPending == null) {
                break missingId;
            }

            id = R.id.cardSynced;
            LinearLayout cardSynced = ViewBindings.findChildViewById(rootView, id);
            if (cardSynced == null) {
                break missingId;
            }

            // No lookup and no id assignment happen here. If the root is not a DrawerLayout, this
            // throws ClassCastException, but only after the seventeen earlier lookups have all
            // succeeded.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.navigationView;
            NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
            if (navigationView == null) {
                break missingId;
            }

            id = R.id.rvCampaigns;
            RecyclerView rvCampaigns = ViewBindings.findChildViewById(rootView, id);
            if (rvCampaigns == null) {
                break missingId;
            }

            id = R.id.rvForms;
            RecyclerView rvForms = ViewBindings.findChildViewById(rootView, id);
            if (rvForms == null) {
                break missingId;
            }

            id = R.id.sectionCampaigns;
            LinearLayout sectionCampaigns = ViewBindings.findChildViewById(rootView, id);
            if (sectionCampaigns == null) {
                break missingId;
            }

            // The variable is typed as the androidx.appcompat Toolbar, so a layout that puts the
            // platform android.widget.Toolbar under this id fails the cast.
            id = R.id.toolbar;
            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.tvCampaignsCount;
            TextView tvCampaignsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvCampaignsCount == null) {
                break missingId;
            }

            id = R.id.tvDraftsCount;
            TextView tvDraftsCount = ViewBindings.findChildViewById(rootView, id);
            if (tvDraftsCount == null) {
                break missingId;
            }

            id = R.id.tvFormsAvailable;
            TextView tvFormsAvailable = ViewBindings.findChildViewById(rootView, id);
            if (tvFormsAvailable == null) {
                break missingId;
            }

            id = R.id.tvFormsCampaignName;
            TextView tvFormsCampaignName = ViewBindings.findChildViewById(rootView, id);
            if (tvFormsCampaignName == null) {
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

            id = R.id.tvPendingCount;
            TextView tvPendingCount = ViewBindings.findChildViewById(rootView, id);
            if (tvPendingCount == null) {
                break missingId;
            }

            id = R.id.tvSyncStatus;
            TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvSyncStatus == null) {
                break missingId;
            }

            id = R.id.tvSyncedCount;
            TextView tvSyncedCount = ViewBindings.findChildViewById(rootView, id);
            if (tvSyncedCount == null) {
                break missingId;
            }

            id = R.id.tvToolbarSubtitle;
            TextView tvToolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (tvToolbarSubtitle == null) {
                break missingId;
            }

            id = R.id.tvUserInitials;
            TextView tvUserInitials = ViewBindings.findChildViewById(rootView, id);
            if (tvUserInitials == null) {
                break missingId;
            }

            id = R.id.tvUserName;
            TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
            if (tvUserName == null) {
                break missingId;
            }

            id = R.id.tvUserRole;
            TextView tvUserRole = ViewBindings.findChildViewById(rootView, id);
            if (tvUserRole == null) {
                break missingId;
            }

            // Worked case: if only tvWelcome were absent, the thirty-six lookups before it would
            // succeed. id would then hold R.id.tvWelcome when the break runs, and tvWorkStatus
            // would never be looked up.
            id = R.id.tvWelcome;
            TextView tvWelcome = ViewBindings.findChildViewById(rootView, id);
            if (tvWelcome == null) {
                break missingId;
            }

            id = R.id.tvWorkStatus;
            TextView tvWorkStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvWorkStatus == null) {
                break missingId;
            }

            // Reached only when all thirty-eight lookups returned a view. The root is cast again
            // for the rootView parameter, and the same object also fills drawerLayout.
            return new ActivityMainBinding((DrawerLayout) rootView, btnAddCampaign,
                    btnDownloadForms, btnDownloadFormsEmpty, btnMenu, btnProfile, btnProfileMain,
                    btnStartForm, btnSwitchCampaign, btnSyncData, btnViewAllForms, btnViewCampaigns,
                    cardDrafts, cardForms, cardMainProfile, cardNoCampaigns, cardNoForms,
                    cardPending, cardSynced, drawerLayout, navigationView, rvCampaigns, rvForms,
                    sectionCampaigns, toolbar, tvCampaignsCount, tvDraftsCount, tvFormsAvailable,
                    tvFormsCampaignName, tvFormsCount, tvGroupCode, tvPendingCount, tvSyncStatus,
                    tvSyncedCount, tvToolbarSubtitle, tvUserInitials, tvUserName, tvUserRole,
                    tvWelcome, tvWorkStatus);
        }
        // This runs only after a break, so id is always a looked-up id rather than an unset value.
        // getResourceName turns it into the package:type/name form used in the message.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception is thrown rather than returning null, so callers never receive a partly
        // bound object.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
