/*
 * Handles a campaign chosen in a selection dialog: it closes the dialog, saves that campaign as
 * active through the activity's database helper, reloads the dashboard and then shows a green
 * snackbar naming the campaign. The save happens before loadData, so the reload runs only after
 * the new choice is stored.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.app.Dialog
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.SyncedCampaign

class CampaignSelectedListener(
    private val dialog: Dialog,
    private val activity: DashboardActivity
) : Function1<SyncedCampaign, Unit> {
    override fun invoke(campaign: SyncedCampaign) {
        dialog.dismiss()
        activity.dbHelper.setActiveCampaign(
            campaign.campaignId,
            campaign.groupCode,
            campaign.campaignName
        )
        activity.loadData()
        Snackbar.make(
            activity.coordinatorLayout,
            "✅ Campagne: ${campaign.campaignName}",
            Snackbar.LENGTH_SHORT
        )
            .setBackgroundTint(ContextCompat.getColor(activity, R.color.ds_success))
            .show()
    }
}
