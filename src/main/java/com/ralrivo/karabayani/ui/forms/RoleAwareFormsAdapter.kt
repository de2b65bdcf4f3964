/*
 * Shows a fixed list of forms as cards whose buttons change with the user's role, which is set
 * once at construction. Each bind fills in the title and description and wires a whole-card click
 * to onFormClick. It then hands off to the supervisor or agent setup, which relabel and wire the
 * same buttons. The edit, delete and download callbacks are optional, and a tap on their button
 * does nothing when the callback is missing.
 */
package com.ralrivo.karabayani.ui.forms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.UserRole

/**
 * Adapter générique qui affiche les formulaires avec des actions adaptées au rôle:
 * - Superviseur: Voir, Modifier, Supprimer
 * - Agent: Remplir, Télécharger
 */
class RoleAwareFormsAdapter(
    private val forms: List<Form>,
    private val userRole: UserRole,
    private val onFormClick: (Form) -> Unit,
    private val onEditClick: ((Form) -> Unit)? = null,
    private val onDeleteClick: ((Form) -> Unit)? = null,
    private val onDownloadClick: ((Form) -> Unit)? = null
) : RecyclerView.Adapter<RoleAwareFormsAdapter.FormViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_role_aware, parent, false)
        return FormViewHolder(view)
    }

    override fun onBindViewHolder(holder: FormViewHolder, position: Int) {
        // The list is read-only and this class offers no method to replace it, so showing other
        // forms means creating a new adapter.
        holder.bind(forms[position])
    }

    override fun getItemCount(): Int = forms.size

    inner class FormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.form_title)
        private val tvDescription: TextView = itemView.findViewById(R.id.form_description)
        private val btnAction1: MaterialButton = itemView.findViewById(R.id.btn_form_action1)
        private val btnAction2: MaterialButton = itemView.findViewById(R.id.btn_form_action2)
        /**
         * The third button is nullable because findViewById returns null when the layout has no
         * such id. Every use goes through ?., so a layout without this button still binds.
         */
        private val btnAction3: MaterialButton? = itemView.findViewById(R.id.btn_form_action3)

        fun bind(form: Form) {
            tvTitle.text = form.title
            // Only null falls back to the placeholder; an empty or blank description is shown as
            // it is.
            tvDescription.text = form.description ?: "Pas de description"

            // Setup card click
            itemView.setOnClickListener {
                onFormClick(form)
            }

            // Setup buttons based on role
            if (userRole == UserRole.SUPERVISOR) {
                setupSupervisorActions(form)
            } else {
                setupAgentActions(form)
            }
        }

        private fun setupSupervisorActions(form: Form) {
            // Action 1: Voir
            btnAction1.apply {
                text = "\uD83D\uDC41\uFE0F Voir"
                visibility = View.VISIBLE
                // The "Voir" button triggers the same callback as tapping the card.
                setOnClickListener { onFormClick(form) }
            }

            // Action 2: Modifier
            btnAction2.apply {
                text = "\u270F\uFE0F Modifier"
                visibility = View.VISIBLE
                // Without an edit callback the button still appears but does nothing when tapped.
                setOnClickListener { onEditClick?.invoke(form) }
            }

            // Action 3: Supprimer
            btnAction3?.apply {
                text = "\uD83D\uDDD1\uFE0F Supprimer"
                visibility = View.VISIBLE
                setOnClickListener { onDeleteClick?.invoke(form) }
            }
        }

        private fun setupAgentActions(form: Form) {
            // Action 1: Remplir
            btnAction1.apply {
                text = "\uD83D\uDCCB Remplir"
                visibility = View.VISIBLE
                // "Remplir" reuses onFormClick, so for agents the card tap and this button behave
                // the same.
                setOnClickListener { onFormClick(form) }
            }

            // Action 2: Télécharger
            btnAction2.apply {
                text = "\u2B07\uFE0F Télécharger"
                visibility = View.VISIBLE
                setOnClickListener { onDownloadClick?.invoke(form) }
            }

            // Action 3: Pas utilisé pour agent
            btnAction3?.apply {
                // The third button is hidden rather than relabelled, so agents see only two
                // actions.
                visibility = View.GONE
            }
        }
    }
}
