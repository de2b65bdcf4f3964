/*
 * Shows a fixed list of downloadable forms as cards and tracks which form ids the user has ticked.
 * onBindViewHolder fills each card and wires its checkbox to the shared selectedForms set. Tapping
 * the card toggles that checkbox, which updates the set through the same path. Every change, as
 * well as selectAll and deselectAll, reports the new selection count through onSelectionChanged,
 * and callers read the result with getSelectedFormIds or hasSelection.
 */
package com.ralrivo.karabayani.ui.forms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.checkbox.MaterialCheckBox
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.FormDownloadInfo

/**
 * Adaptateur pour les formulaires téléchargeables
 * Affiche les formulaires avec des checkboxes pour la sélection multiple
 */
class SelectableFormsAdapter(
    private val forms: List<FormDownloadInfo>,
    private val onSelectionChanged: (Int) -> Unit
) : RecyclerView.Adapter<SelectableFormsAdapter.FormViewHolder>() {

    /**
     * Selection is stored by form id rather than by position, so it stays correct when views are
     * recycled. Forms sharing an id share one entry, so ticking one of them also ticks the other
     * on its next rebind.
     */
    private val selectedForms = mutableSetOf<Int>()

    class FormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardForm: MaterialCardView = itemView.findViewById(R.id.cardForm)
        val cbSelectForm: MaterialCheckBox = itemView.findViewById(R.id.cbSelectForm)
        val ivFormIcon: ImageView = itemView.findViewById(R.id.ivFormIcon)
        val tvFormName: TextView = itemView.findViewById(R.id.tvFormName)
        val tvFormDescription: TextView = itemView.findViewById(R.id.tvFormDescription)
        val tvPriority: TextView = itemView.findViewById(R.id.tvPriority)
        val tvAlreadyDownloaded: TextView = itemView.findViewById(R.id.tvAlreadyDownloaded)
        val tvQuestionsCount: TextView = itemView.findViewById(R.id.tvQuestionsCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_selectable, parent, false)
        return FormViewHolder(view)
    }

    override fun onBindViewHolder(holder: FormViewHolder, position: Int) {
        val form = forms[position]
        val context = holder.itemView.context

        // Nom du formulaire
        holder.tvFormName.text = form.name

        // Description
        if (form.description.isNullOrBlank()) {
            holder.tvFormDescription.visibility = View.GONE
        } else {
            holder.tvFormDescription.visibility = View.VISIBLE
            holder.tvFormDescription.text = form.description
        }

        // Statut déjà téléchargé
        if (form.isAlreadyDownloaded) {
            holder.tvAlreadyDownloaded.visibility = View.VISIBLE
            holder.cardForm.strokeColor = ContextCompat.getColor(context, R.color.success)
            // The card's stroke width is set in pixels. The else branch resets it to 0 so that a
            // recycled card does not keep the green border.
            holder.cardForm.strokeWidth = 2
        } else {
            holder.tvAlreadyDownloaded.visibility = View.GONE
            holder.cardForm.strokeWidth = 0
        }

        // Priorité
        when (form.priority?.lowercase()) {
            "urgent" -> {
                holder.tvPriority.visibility = View.VISIBLE
                holder.tvPriority.text = "URGENT"
                holder.tvPriority.setBackgroundResource(R.drawable.bg_badge_error)
            }
            "high" -> {
                holder.tvPriority.visibility = View.VISIBLE
                holder.tvPriority.text = "HAUTE"
                holder.tvPriority.setBackgroundResource(R.drawable.bg_badge_warning)
            }
            else -> {
                holder.tvPriority.visibility = View.GONE
            }
        }

        // Checkbox de sélection (l'ancien listener d'une vue recyclée ne doit pas réagir)
        holder.cbSelectForm.setOnCheckedChangeListener(null)
        // The checked state is restored from the set before the new listener is attached, so
        // binding a row never calls onSelectionChanged.
        holder.cbSelectForm.isChecked = selectedForms.contains(form.id)
        holder.cbSelectForm.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedForms.add(form.id)
            } else {
                selectedForms.remove(form.id)
            }
            onSelectionChanged(selectedForms.size)
        }

        // Click sur la carte
        holder.cardForm.setOnClickListener {
            // Flipping isChecked fires the checkbox listener above, so the set and the callback
            // are updated exactly as for a direct checkbox tap.
            holder.cbSelectForm.isChecked = !holder.cbSelectForm.isChecked
        }
    }

    override fun getItemCount(): Int = forms.size

    /**
     * Sélectionner tous les formulaires
     */
    fun selectAll() {
        selectedForms.clear()
        // For example, forms with ids 4, 7 and 9 give the set {4, 7, 9} and a callback value of 3.
        // notifyDataSetChanged rebinds the visible cards so their checkboxes match the set.
        selectedForms.addAll(forms.map { it.id })
        notifyDataSetChanged()
        onSelectionChanged(selectedForms.size)
    }

    /**
     * Désélectionner tous les formulaires
     */
    fun deselectAll() {
        selectedForms.clear()
        notifyDataSetChanged()
        onSelectionChanged(0)
    }

    /**
     * Obtenir les IDs des formulaires sélectionnés
     */
    fun getSelectedFormIds(): List<Int> {
        // mutableSetOf keeps insertion order, so ids come back in the order they were selected.
        return selectedForms.toList()
    }

    /**
     * Vérifier si au moins un formulaire est sélectionné
     */
    fun hasSelection(): Boolean {
        return selectedForms.isNotEmpty()
    }
}
