/*
 * Shows a fixed list of synced campaigns as selectable cards and highlights the one whose
 * groupCode equals activeGroupCode with a success-colored, thicker stroke, a tinted icon and a
 * visible indicator. Counts are looked up by groupCode in the two maps, falling back to the
 * campaign's stored formsCount, or to 0 for submissions. The list and maps are set only at
 * construction, so new data needs a new adapter. Tapping a card passes its campaign to
 * onCampaignClick.
 */
package com.ralrivo.karabayani.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.SyncedCampaign

class CampaignSelectAdapter(
    private val campaigns: List<SyncedCampaign>,
    private val activeGroupCode: String?,
    private val formsCountMap: Map<String, Int>,
    private val submissionsCountMap: Map<String, Int>,
    private val onCampaignClick: (SyncedCampaign) -> Unit
) : RecyclerView.Adapter<CampaignSelectAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardCampaign: MaterialCardView = itemView.findViewById(R.id.cardCampaign)
        val ivCampaignIcon: ImageView = itemView.findViewById(R.id.ivCampaignIcon)
        val tvCampaignName: TextView = itemView.findViewById(R.id.tvCampaignName)
        val tvGroupCode: TextView = itemView.findViewById(R.id.tvGroupCode)
        val tvFormsCount: TextView = itemView.findViewById(R.id.tvFormsCount)
        val tvSubmissionsCount: TextView = itemView.findViewById(R.id.tvSubmissionsCount)
        val ivActiveIndicator: ImageView = itemView.findViewById(R.id.ivActiveIndicator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_campaign_select, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val campaign = campaigns[position]
        val context = holder.itemView.context
        // A null activeGroupCode matches no campaign that has a non-null groupCode, so no card is
        // highlighted.
        val isActive = campaign.groupCode == activeGroupCode

        holder.tvCampaignName.text = campaign.campaignName
        holder.tvGroupCode.text = "Code: ${campaign.groupCode}"

        // Utiliser les compteurs en temps réel (par groupCode)
        val formsCount = formsCountMap[campaign.groupCode]
            ?: campaign.formsCount
        // Submissions have no stored fallback, so a groupCode missing from the map shows 0.
        val submissionsCount = submissionsCountMap[campaign.groupCode]
            ?: 0

        // The plural "s" is added only above 1, so 0 and 1 stay singular: "0 formulaire", "1
        // formulaire", "3 formulaires".
        holder.tvFormsCount.text = "$formsCount formulaire${if (formsCount > 1) "s" else ""}"
        holder.tvSubmissionsCount.text = "$submissionsCount collecte${if (submissionsCount > 1) "s" else ""}"

        // Indicateur campagne active
        if (isActive) {
            // Both branches set every styled property because recycled holders keep the previous
            // row's stroke, tint and visibility.
            holder.ivActiveIndicator.visibility = View.VISIBLE
            holder.cardCampaign.strokeColor = ContextCompat.getColor(context, R.color.success)
            holder.cardCampaign.strokeWidth = 2
            holder.ivCampaignIcon.setColorFilter(ContextCompat.getColor(context, R.color.success))
        } else {
            holder.ivActiveIndicator.visibility = View.GONE
            holder.cardCampaign.strokeColor = ContextCompat.getColor(context, R.color.divider)
            holder.cardCampaign.strokeWidth = 1
            holder.ivCampaignIcon.setColorFilter(ContextCompat.getColor(context, R.color.primary))
        }

        // Click listener
        holder.cardCampaign.setOnClickListener {
            // The lambda captures this position's campaign, and a later bind replaces the
            // listener.
            onCampaignClick(campaign)
        }
    }

    override fun getItemCount(): Int = campaigns.size
}
