/*
 * Shows a fixed list of submissions as rows whose actions depend on the user role. Each bind fills
 * in the title, date and sync status, then runs either the supervisor setup (agent line, view and
 * delete buttons, no selection) or the agent setup (view or continue, send for unsynced items,
 * selection toggle). Clicks go to the constructor callbacks; when an optional callback is null,
 * its button does nothing. Selection lives in the adapter's set rather than in the views, so it
 * survives row recycling and is applied again to the row on every bind.
 */
package com.ralrivo.karabayani.ui.submissions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.SubmissionWithForm
import com.ralrivo.karabayani.data.models.UserRole

/**
 * getItemCount and onBindViewHolder read this list directly, so changing its contents requires
 * notifying the adapter.
 */
class RoleAwareSubmissionsAdapter(
    private val submissions: List<SubmissionWithForm>,
    private val userRole: UserRole,
    private val onSubmissionClick: (SubmissionWithForm) -> Unit,
    private val onSyncClick: ((SubmissionWithForm) -> Unit)? = null,
    private val onDeleteClick: ((SubmissionWithForm) -> Unit)? = null,
    private val onSelectClick: ((SubmissionWithForm, Boolean) -> Unit)? = null
) : RecyclerView.Adapter<RoleAwareSubmissionsAdapter.SubmissionViewHolder>() {

    /**
     * Submissions the agent has toggled on, matched by their equals and hashCode; the adapter
     * never clears this set.
     */
    private val selectedSubmissions = mutableSetOf<SubmissionWithForm>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubmissionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_submission_role_aware, parent, false)
        return SubmissionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SubmissionViewHolder, position: Int) {
        val submission = submissions[position]
        holder.bind(submission)
    }

    override fun getItemCount(): Int = submissions.size

    inner class SubmissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvFormTitle: TextView = itemView.findViewById(R.id.submission_form_title)
        private val tvAgentName: TextView = itemView.findViewById(R.id.submission_agent_name)
        private val tvCollectedDate: TextView = itemView.findViewById(R.id.submission_collected_date)
        private val tvSyncStatus: TextView = itemView.findViewById(R.id.submission_sync_status)
        private val btnAction1: Button = itemView.findViewById(R.id.btn_submission_action1)
        /**
         * The second button and the selector are nullable, so the code skips every step that uses
         * them when they are absent.
         */
        private val btnAction2: Button? = itemView.findViewById(R.id.btn_submission_action2)
        private val cbSelect: View? = itemView.findViewById(R.id.cb_submission_select)

        fun bind(submission: SubmissionWithForm) {
            // Informations de base
            tvFormTitle.text = submission.formTitle
            // A null collection date is shown as "N/A".
            tvCollectedDate.text = "Collecté: ${submission.collectedAt ?: "N/A"}"
            
            // Statut de sync
            tvSyncStatus.text = when {
                // isSynced is checked first, so a synced item that is also a draft shows as
                // synchronized; an item with neither flag shows as pending.
                submission.isSynced -> "✅ Synchronisée"
                submission.isDraft -> "📝 Brouillon"
                else -> "⏳ En attente"
            }

            // Clic sur l'élément
            itemView.setOnClickListener {
                // The whole row opens the submission; the first action button calls the same
                // callback.
                onSubmissionClick(submission)
            }

            // Configurer les actions selon le rôle
            if (userRole == UserRole.SUPERVISOR) {
                // Every role other than SUPERVISOR takes the agent path.
                setupSupervisorActions(submission)
            } else {
                setupAgentActions(submission)
            }
        }

        /**
         * Because holders are recycled, each setup sets the visibility of every optional view
         * itself, so a row keeps no leftover state from the other role.
         */
        private fun setupSupervisorActions(submission: SubmissionWithForm) {
            // Afficher l'agent
            tvAgentName.text = "Agent: Inconnu"
            tvAgentName.visibility = View.VISIBLE

            // Actions superviseur
            btnAction1.text = "👁️ Consulter"
            btnAction1.setOnClickListener {
                onSubmissionClick(submission)
            }

            btnAction2?.let { btn ->
                btn.text = "🗑️ Supprimer"
                btn.visibility = View.VISIBLE
                btn.setOnClickListener {
                    // If no onDeleteClick was given, the button is shown but does nothing.
                    onDeleteClick?.invoke(submission)
                }
            }

            // Pas de sélection multiple pour le superviseur
            cbSelect?.visibility = View.GONE
        }

        private fun setupAgentActions(submission: SubmissionWithForm) {
            // Masquer l'agent
            tvAgentName.visibility = View.GONE

            // Actions limitées pour l'agent
            btnAction1.text = if (submission.isDraft) "✏️ Continuer" else "👁️ Consulter"
            // Drafts are labeled "Continuer", but both labels open the item through
            // onSubmissionClick.
            btnAction1.setOnClickListener {
                onSubmissionClick(submission)
            }

            btnAction2?.let { btn ->
                if (!submission.isSynced) {
                    // The send button appears for every unsynced item, drafts included.
                    btn.text = "↑ Envoyer"
                    btn.visibility = View.VISIBLE
                    btn.setOnClickListener {
                        onSyncClick?.invoke(submission)
                    }
                } else {
                    // Hiding it here prevents a recycled row from keeping the send button of an
                    // unsynced item.
                    btn.visibility = View.GONE
                }
            }

            // Sélection multiple
            cbSelect?.visibility = View.VISIBLE
            // Restores the highlight from the set, since a recycled itemView may still carry
            // another item's flag.
            itemView.isSelected = submission in selectedSubmissions
            cbSelect?.setOnClickListener {
                // The toggle reads the row's current flag, then updates both the set and the flag;
                // an unselected item is added, marked selected and reported as (submission, true).
                val isSelected = itemView.isSelected
                if (isSelected) selectedSubmissions.remove(submission) else selectedSubmissions.add(submission)
                itemView.isSelected = !isSelected
                onSelectClick?.invoke(submission, !isSelected)
            }
        }
    }
}
