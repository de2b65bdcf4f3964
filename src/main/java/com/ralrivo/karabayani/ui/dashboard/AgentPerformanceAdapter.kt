/*
 * Shows one row per agent performance summary in a RecyclerView. The whole list is replaced
 * through updateData, which redraws every row. ViewHolder.bind turns each summary's status and
 * health strings into text and colours, and attaches click handlers for the current agent. A row
 * tap goes to onAgentClick. The status button opens a dialog, and the chosen raw status value goes
 * to onStatusChange. The adapter never edits its own list, so a new status appears only after the
 * caller passes fresh data to updateData.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.AgentPerformanceSummary

class AgentPerformanceAdapter(
    private var agents: List<AgentPerformanceSummary>,
    private val onAgentClick: (AgentPerformanceSummary) -> Unit,
    private val onStatusChange: (AgentPerformanceSummary, String) -> Unit
) : RecyclerView.Adapter<AgentPerformanceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_agent_performance, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(agents[position])
    }

    override fun getItemCount() = agents.size

    fun updateData(newAgents: List<AgentPerformanceSummary>) {
        agents = newAgents
        // This rebinds every visible row instead of only the changed ones, so there are no
        // per-item change animations.
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.agent_name)
        private val statusView: TextView = itemView.findViewById(R.id.agent_status)
        private val submissionsView: TextView = itemView.findViewById(R.id.agent_submissions)
        private val syncRateView: TextView = itemView.findViewById(R.id.agent_sync_rate)
        private val lastActivityView: TextView = itemView.findViewById(R.id.agent_last_activity)
        private val healthIndicator: View = itemView.findViewById(R.id.health_indicator)
        private val statusButton: Button = itemView.findViewById(R.id.btn_change_status)

        fun bind(agent: AgentPerformanceSummary) {
            nameView.text = agent.getFullName()

            // Status coloring
            statusView.text = agent.status.uppercase()
            // Matching is exact and case-sensitive, so a value such as "Active" falls to black
            // even though the text above is upper-cased.
            statusView.setTextColor(
                when (agent.status) {
                    "active" -> Color.GREEN
                    "inactive" -> Color.GRAY
                    "suspended" -> Color.RED
                    else -> Color.BLACK
                }
            )

            submissionsView.text = "${agent.total_submissions} collectes"
            // Rounds to one decimal using the default locale, so 92.46 becomes "Sync: 92.5%" and
            // may use a comma as the decimal separator.
            syncRateView.text = "Sync: %.1f%%".format(agent.sync_rate)

            // Only a null check on last_activity_at is made here, and days_since_activity is shown
            // as given.
            lastActivityView.text = if (agent.last_activity_at != null) {
                "Dernier: il y a ${agent.days_since_activity} jours"
            } else {
                "Aucune activité"
            }

            // Health indicator
            healthIndicator.setBackgroundColor(
                when (agent.health_status) {
                    "ok" -> Color.parseColor("#4CAF50")
                    "warning" -> Color.parseColor("#FFC107")
                    "danger" -> Color.parseColor("#F44336")
                    else -> Color.GRAY
                }
            )

            // Listeners are set again on every bind, so a recycled row acts on its newly bound
            // agent rather than the previous one.
            statusButton.setOnClickListener {
                showStatusChangeDialog(agent)
            }

            itemView.setOnClickListener {
                onAgentClick(agent)
            }
        }

        private fun showStatusChangeDialog(agent: AgentPerformanceSummary) {
            val statuses = arrayOf("Actif", "Inactif", "Suspendu")
            val statusValues = arrayOf("active", "inactive", "suspended")

            // Labels and values pair by index. An unknown status gives indexOf -1, which leaves no
            // item preselected.
            AlertDialog.Builder(itemView.context)
                .setTitle("Changer le statut")
                .setSingleChoiceItems(statuses, statusValues.indexOf(agent.status)) { dialog, which ->
                    onStatusChange(agent, statusValues[which])
                    // Closes right after the choice is forwarded, even if the same status is
                    // picked again.
                    dialog.dismiss()
                }
                .show()
        }
    }
}
