/*
 * Shows field agents as tappable cards and passes the tapped agent to the callback. Each bind
 * fills in the name, the optional code, the phone with a fallback, the campaign and the city, then
 * picks one status badge: inactive first, then already linked, else available. A tap plays a brief
 * shrink-and-restore animation and calls the callback when the shrink ends. The list is fixed at
 * construction and is read only by position and size.
 */
package com.ralrivo.karabayani.ui.sync

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.FieldAgent

class AgentSelectAdapter(
    private val agents: List<FieldAgent>,
    private val onAgentClick: (FieldAgent) -> Unit
) : RecyclerView.Adapter<AgentSelectAdapter.AgentViewHolder>() {

    /**
     * Views are looked up once per holder and reused on every bind. Each id must exist in
     * item_agent_select, because assigning a missing view to these non-null fields throws when the
     * holder is created.
     */
    class AgentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardAgent: MaterialCardView = itemView.findViewById(R.id.cardAgent)
        val tvAgentName: TextView = itemView.findViewById(R.id.tvAgentName)
        val tvAgentCode: TextView = itemView.findViewById(R.id.tvAgentCode)
        val tvAgentPhone: TextView = itemView.findViewById(R.id.tvAgentPhone)
        val tvAgentCampaign: TextView = itemView.findViewById(R.id.tvAgentCampaign)
        val tvAgentCity: TextView = itemView.findViewById(R.id.tvAgentCity)
        val tvSyncStatus: TextView = itemView.findViewById(R.id.tvSyncStatus)
        val viewStatusBadge: View = itemView.findViewById(R.id.viewStatusBadge)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgentViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_agent_select, parent, false)
        return AgentViewHolder(view)
    }

    override fun onBindViewHolder(holder: AgentViewHolder, position: Int) {
        val agent = agents[position]
        val context = holder.itemView.context

        holder.tvAgentName.text = "${agent.first_name} ${agent.last_name}"

        // Because holders are recycled, both branches set visibility explicitly. Otherwise a row
        // hidden for an earlier agent would stay hidden.
        if (!agent.code.isNullOrBlank()) {
            holder.tvAgentCode.text = agent.code
            holder.tvAgentCode.visibility = View.VISIBLE
        } else {
            holder.tvAgentCode.visibility = View.GONE
        }

        // Only null falls back to the placeholder string. An empty phone string is shown as empty.
        holder.tvAgentPhone.text = agent.phone
            ?: context.getString(R.string.agent_phone_not_provided)

        if (!agent.campaign_name.isNullOrBlank()) {
            holder.tvAgentCampaign.text = "📋 ${agent.campaign_name}"
            holder.tvAgentCampaign.visibility = View.VISIBLE
        } else {
            holder.tvAgentCampaign.visibility = View.GONE
        }

        // The city row is never hidden. A null or blank city just leaves its text empty.
        holder.tvAgentCity.text = if (!agent.city.isNullOrBlank()) "📍 ${agent.city}" else ""

        // The branch order matters: an agent that is both inactive and synchronized shows as
        // inactive.
        when {
            !agent.isActive() -> {
                holder.tvSyncStatus.text = context.getString(R.string.agent_status_inactive)
                holder.tvSyncStatus.setBackgroundResource(R.drawable.bg_badge_error)
                holder.tvSyncStatus.setTextColor(
                    ContextCompat.getColor(context, R.color.error)
                )
                holder.viewStatusBadge.setBackgroundResource(R.drawable.bg_badge_error)
            }
            agent.isSynchronized() -> {
                holder.tvSyncStatus.text = context.getString(R.string.agent_status_already_linked)
                holder.tvSyncStatus.setBackgroundResource(R.drawable.bg_badge_warning)
                holder.tvSyncStatus.setTextColor(
                    ContextCompat.getColor(context, R.color.warning)
                )
                holder.viewStatusBadge.setBackgroundResource(R.drawable.bg_status_badge_warning)
            }
            else -> {
                holder.tvSyncStatus.text = context.getString(R.string.agent_status_available)
                holder.tvSyncStatus.setBackgroundResource(R.drawable.bg_badge_success)
                holder.tvSyncStatus.setTextColor(
                    ContextCompat.getColor(context, R.color.success)
                )
                holder.viewStatusBadge.setBackgroundResource(R.drawable.bg_status_badge_online)
            }
        }

        // The listener is replaced on each bind and captures that bind's agent, so a recycled card
        // reports its current agent.
        holder.cardAgent.setOnClickListener {
            it.animate()
                .scaleX(0.97f).scaleY(0.97f)
                .setDuration(100)
                .withEndAction {
                    it.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
                    // The callback fires when the 100 ms shrink finishes, alongside the restore
                    // animation, not at the moment of the tap.
                    onAgentClick(agent)
                }.start()
        }
    }

    override fun getItemCount(): Int = agents.size
}
