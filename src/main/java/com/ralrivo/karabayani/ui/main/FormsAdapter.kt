/*
 * Binds a fixed list of Form objects to card rows in a RecyclerView. Each row's response count is
 * looked up by form id in submissionCounts, and ids that are missing count as zero. That count
 * drives the collection counter, the new badge, the last-collection line and the status text. The
 * question count is estimated from the form's JSON structure text. Tapping a card plays a short
 * press animation and then passes the form to onFormClick.
 */
package com.ralrivo.karabayani.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form

class FormsAdapter(
    private val forms: List<Form>,
    private val submissionCounts: Map<Int, Int> = emptyMap(), // ✅ Compteur réponses par form
    private val onFormClick: (Form) -> Unit
) : RecyclerView.Adapter<FormsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The layout's root must itself be a MaterialCardView, because the item view is cast
         * directly and any other root throws ClassCastException here.
         */
        val cardForm: MaterialCardView = itemView as MaterialCardView
        val tvFormTitle: TextView = itemView.findViewById(R.id.tvFormTitle)
        val tvFormDescription: TextView = itemView.findViewById(R.id.tvFormDescription)
        /**
         * These views are nullable because findViewById returns null when the layout lacks the id,
         * and every use below goes through a safe call, so absent views are skipped.
         */
        val tvCollectionsCount: TextView? = itemView.findViewById(R.id.tvCollectionsCount)
        val tvLastCollection: TextView? = itemView.findViewById(R.id.tvLastCollection)
        val tvNewBadge: TextView? = itemView.findViewById(R.id.tvNewBadge)
        val tvStatus: TextView? = itemView.findViewById(R.id.tvStatus)
        val tvQuestionsCount: TextView? = itemView.findViewById(R.id.tvQuestionsCount)
        val tvResponsesCount: TextView? = itemView.findViewById(R.id.tvResponsesCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_v3, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val form = forms[position]

        // Titre et description
        holder.tvFormTitle.text = form.title
        holder.tvFormDescription.text = form.description?.takeIf { it.isNotBlank() } ?: "Formulaire de collecte"

        // ✅ Récupérer le nombre de réponses depuis submissionCounts
        val responseCount = submissionCounts[form.id] ?: 0

        // Compteur de collectes + dernière collecte + badge Nouveau
        holder.tvCollectionsCount?.text = responseCount.toString()
        holder.tvNewBadge?.visibility = if (responseCount == 0) View.VISIBLE else View.GONE
        holder.tvLastCollection?.text = if (responseCount > 0) {
            "Dernière collecte: récemment"
        } else {
            "Aucune collecte"
        }

        // ✅ Afficher le statut (Nouveau / En cours / Terminé)
        holder.tvStatus?.text = when {
            // With a quota of 10 and 10 responses the form shows as finished; a null or
            // non-positive quota never marks it finished and falls through to the response check.
            form.quota != null && form.quota > 0 && responseCount >= form.quota -> "✓ Terminé"
            responseCount > 0 -> "En cours"
            else -> "Nouveau"
        }

        // ✅ Nombre de questions (compter depuis json_structure)
        holder.tvQuestionsCount?.text = try {
            val jsonStructure = form.json_structure
            if (jsonStructure != null) {
                // Compter les champs "id": "question_X" ou "type": "xxx"
                val idCount = "\"id\"\\s*:\\s*\"question_".toRegex().findAll(jsonStructure).count()
                val typeCount = "\"type\"\\s*:\\s*\"".toRegex().findAll(jsonStructure).count()
                when {
                    // Ids that start with question_ take priority; only when there are none is the
                    // count of type keys used, capped at 50, so 70 type keys show as 50.
                    idCount > 0 -> idCount.toString()
                    typeCount > 0 -> minOf(typeCount, 50).toString()
                    else -> "0"
                }
            } else "0"
        } catch (e: Exception) {
            "0"
        } + " questions"

        // ✅ Nombre de réponses
        holder.tvResponsesCount?.text = "$responseCount collectes"

        // Clic
        holder.cardForm.setOnClickListener {
            // The card shrinks to 97 percent over 80 ms, and the callback runs only after that
            // shrink ends, while the restore animation starts alongside it.
            it.animate()
                .scaleX(0.97f)
                .scaleY(0.97f)
                .setDuration(80)
                .withEndAction {
                    it.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                    onFormClick(form)
                }.start()
        }
    }

    override fun getItemCount(): Int = forms.size
}
