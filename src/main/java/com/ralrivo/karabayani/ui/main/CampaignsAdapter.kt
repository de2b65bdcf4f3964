/*
 * Lists synced campaigns as cards showing an order number, a description, a date range, a status
 * chip and counts. Most views are optional and are skipped when the layout lacks them.
 * updateCampaigns and updateCounts each replace their data and redraw every row. Counts are looked
 * up by groupCode, falling back to the campaign's formsCount or to 0. A tap plays a short
 * shrink-and-restore animation before calling onCampaignClick, a long press calls
 * onViewFormsClick, and tapping the response count calls onViewSubmissionsClick.
 */
package com.ralrivo.karabayani.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.SyncedCampaign

class CampaignsAdapter(
    private var campaigns: List<SyncedCampaign>,
    private var formsCountMap: Map<String, Int> = emptyMap(),
    private var submissionsCountMap: Map<String, Int> = emptyMap(),
    private val onCampaignClick: (SyncedCampaign) -> Unit,
    private val onViewFormsClick: (SyncedCampaign) -> Unit,
    private val onViewSubmissionsClick: (SyncedCampaign) -> Unit
) : RecyclerView.Adapter<CampaignsAdapter.CampaignViewHolder>() {

    class CampaignViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardCampaign: MaterialCardView = itemView.findViewById(R.id.cardCampaign)
        val tvCampaignName: TextView = itemView.findViewById(R.id.tvCampaignName)
        /**
         * These views are nullable because findViewById returns null when the inflated layout has
         * no view with that id, and binding uses ?. to skip them.
         */
        val tvCampaignNumber: TextView? = itemView.findViewById(R.id.tvCampaignNumber)
        val tvCampaignDate: TextView? = itemView.findViewById(R.id.tvCampaignDate)
        val tvCampaignStatus: Chip? = itemView.findViewById(R.id.tvCampaignStatus)
        val tvCampaignDescription: TextView? = itemView.findViewById(R.id.tvCampaignDescription)
        val tvFormCount: TextView? = itemView.findViewById(R.id.tvFormCount)
        val tvResponseCount: TextView? = itemView.findViewById(R.id.tvResponseCount)
        val tvSyncCount: TextView? = itemView.findViewById(R.id.tvSyncCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CampaignViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_campaign_modern, parent, false)
        return CampaignViewHolder(view)
    }

    override fun onBindViewHolder(holder: CampaignViewHolder, position: Int) {
        val campaign = campaigns[position]

        holder.tvCampaignName.text = campaign.campaignName

        // Numero d'ordre
        holder.tvCampaignNumber?.text = (position + 1).toString()

        // Description (zone d'intervention ou groupCode)
        holder.tvCampaignDescription?.text = campaign.interventionZone ?: campaign.groupCode

        // Compteurs (utiliser les vrais comptes)
        val realFormsCount = formsCountMap[campaign.groupCode] ?: campaign.formsCount
        // This shows a bare number: with formsCountMap["A1"] = 4 it shows "4", and with no entry
        // it shows campaign.formsCount.
        holder.tvFormCount?.text = "$realFormsCount"

        val collectsCount = submissionsCountMap[campaign.groupCode] ?: 0
        holder.tvResponseCount?.text = "$collectsCount"
        // Both branches give the count's own text (0 gives "0", 5 gives "5"), so this field
        // mirrors the response count.
        holder.tvSyncCount?.text = if (collectsCount > 0) "$collectsCount" else "0"

        // Statut - texte en majuscules
        val statusText = campaign.campaignStatus?.uppercase() ?: "ACTIVE"
        // The status is uppercased, so "draft" becomes "DRAFT", and a null status shows "ACTIVE".
        holder.tvCampaignStatus?.text = statusText

        // Dates
        val startDate = campaign.startDate?.take(10) ?: "-"
        // take(10) keeps at most the first ten characters, shorter strings pass through whole, and
        // a null date shows "-".
        val endDate = campaign.endDate?.take(10) ?: "-"
        holder.tvCampaignDate?.text = "Du $startDate au $endDate"

        // Click listener avec animation
        holder.cardCampaign.setOnClickListener {
            // Animation de clic
            it.animate()
                .scaleX(0.98f)
                .scaleY(0.98f)
                .setDuration(100)
                .withEndAction {
                    it.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(100)
                        .start()
                    // The callback runs only after the 100 ms shrink ends, while the restore
                    // animation plays at the same time.
                    onCampaignClick(campaign)
                }
                .start()
        }
        // Returning true consumes the long press, so the normal click does not also fire.
        holder.cardCampaign.setOnLongClickListener { onViewFormsClick(campaign); true }
        // Only this view opens submissions, so a layout without tvResponseCount gives no route to
        // onViewSubmissionsClick.
        holder.tvResponseCount?.setOnClickListener { onViewSubmissionsClick(campaign) }
    }

    override fun getItemCount(): Int = campaigns.size

    /**
     * The whole list is replaced and every row is rebound, with no diffing or item animations.
     */
    fun updateCampaigns(newCampaigns: List<SyncedCampaign>) {
        campaigns = newCampaigns
        notifyDataSetChanged()
    }

    /**
     * Both maps are swapped together. A groupCode missing from a new map falls back to the
     * defaults used in onBindViewHolder.
     */
    fun updateCounts(newFormsCountMap: Map<String, Int>, newSubmissionsCountMap: Map<String, Int>) {
        formsCountMap = newFormsCountMap
        submissionsCountMap = newSubmissionsCountMap
        notifyDataSetChanged()
    }
}
