/*
 * Renders a mixed list of section headers and form cards in one RecyclerView, choosing a layout
 * for each row from the item's kind. getItemViewType maps each FormListItem to a view-type
 * constant. onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder
 * back and calls its bind. Both holder classes read the adapter's current items and its callbacks,
 * so swapping the list goes through updateItems. Taps on headers, cards and the collect button,
 * and long presses on cards, are forwarded to the lambdas given to the constructor.
 */
package com.ralrivo.karabayani.ui.forms

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form

class GroupedFormsAdapter(
    private var items: List<FormListItem> = emptyList(),
    private val onFormClick: (Form) -> Unit,
    private val onCollectClick: (Form) -> Unit,
    private val onSectionClick: ((FormListItem.SectionHeader) -> Unit)? = null,
    private val onFormLongClick: ((Form) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_SECTION_HEADER = 0
        private const val TYPE_FORM_ITEM = 1

        /**
         * Header colours are picked by wrapping colorIndex over these eight entries, so any number
         * of sections reuses the same palette.
         */
        val SECTION_COLORS = listOf(
            "#1976D2", "#388E3C", "#7B1FA2", "#F57C00", "#C2185B", "#00796B", "#5D4037", "#455A64"
        )
    }

    /**
     * The when covers both item kinds. The constants returned here are what onCreateViewHolder and
     * onBindViewHolder rely on to pair a row with its holder class.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is FormListItem.SectionHeader -> TYPE_SECTION_HEADER
            is FormListItem.FormItem -> TYPE_FORM_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than the header constant falls through to the form layout.
        return when (viewType) {
            TYPE_SECTION_HEADER -> {
                val view = inflater.inflate(R.layout.item_form_section_header, parent, false)
                SectionHeaderViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.item_form_grouped, parent, false)
                FormViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only because getItemViewType gave this position the matching type; a
        // holder of the other class here would throw ClassCastException.
        when (val item = items[position]) {
            is FormListItem.SectionHeader -> (holder as SectionHeaderViewHolder).bind(item)
            is FormListItem.FormItem -> (holder as FormViewHolder).bind(item)
        }
    }

    override fun getItemCount() = items.size

    /**
     * Replaces the whole list and signals a full data change, so every visible row is rebound
     * rather than only the rows that changed.
     */
    fun updateItems(newItems: List<FormListItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    inner class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardSection: MaterialCardView = itemView.findViewById(R.id.cardSection)
        private val tvSectionBadge: TextView = itemView.findViewById(R.id.tvSectionBadge)
        private val tvCampaignName: TextView = itemView.findViewById(R.id.tvCampaignName)
        private val tvGroupCode: TextView = itemView.findViewById(R.id.tvGroupCode)
        private val tvFormsCount: TextView = itemView.findViewById(R.id.tvFormsCount)
        private val tvSubmissionsCount: TextView = itemView.findViewById(R.id.tvSubmissionsCount)
        private val sectionColorBar: View = itemView.findViewById(R.id.sectionColorBar)

        fun bind(header: FormListItem.SectionHeader) {
            // colorIndex is wrapped with %: with eight colours, colorIndex 10 gives 10 % 8 = 2 and
            // selects the third entry. colorIndex must be non-negative, because a negative
            // remainder would index outside the list.
            val colorInt = Color.parseColor(SECTION_COLORS[header.colorIndex % SECTION_COLORS.size])

            tvSectionBadge.text = header.sectionIndex.toString()
            // Tinting the badge's existing background drawable keeps its shape from the layout and
            // changes only its colour.
            tvSectionBadge.background.setTint(colorInt)
            sectionColorBar.setBackgroundColor(colorInt)

            tvCampaignName.text = header.campaignName
            tvGroupCode.text = header.groupCode
            // The plural 's' is added only for counts above one, so 0 and 1 give '0 formulaire'
            // and '1 formulaire', while 3 gives '3 formulaires'. Submissions and questions follow
            // the same rule.
            tvFormsCount.text = "${header.formsCount} formulaire${if (header.formsCount > 1) "s" else ""}"
            tvSubmissionsCount.text = "${header.submissionsCount} collecte${if (header.submissionsCount > 1) "s" else ""}"

            // Clic sur le header de section
            cardSection.setOnClickListener {
                // When no section callback was supplied, a tap on the header does nothing.
                onSectionClick?.invoke(header)
            }
        }
    }

    inner class FormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardForm: MaterialCardView = itemView.findViewById(R.id.cardForm)
        private val tvFormIndex: TextView = itemView.findViewById(R.id.tvFormIndex)
        private val tvFormTitle: TextView = itemView.findViewById(R.id.tvFormTitle)
        private val tvFormDescription: TextView = itemView.findViewById(R.id.tvFormDescription)
        private val tvQuestionsCount: TextView = itemView.findViewById(R.id.tvQuestionsCount)
        private val tvSubmissionsBadge: TextView = itemView.findViewById(R.id.tvSubmissionsBadge)
        private val btnCollect: MaterialButton = itemView.findViewById(R.id.btnCollect)
        private val formColorIndicator: View = itemView.findViewById(R.id.formColorIndicator)

        fun bind(item: FormListItem.FormItem) {
            val form = item.form

            tvFormIndex.text = item.formIndex.toString()
            tvFormTitle.text = form.title

            // La description est masquée si elle est absente ou vide
            tvFormDescription.text = form.description?.takeIf { it.isNotBlank() } ?: "Aucune description"
            // isNullOrBlank treats whitespace-only text as absent, so the view is shown only for a
            // description that has visible characters.
            tvFormDescription.visibility = if (!form.description.isNullOrBlank()) View.VISIBLE else View.GONE

            // Nombre de questions
            val questionsCount = countQuestions(form.json_structure)
            tvQuestionsCount.text = "$questionsCount question${if (questionsCount > 1) "s" else ""}"

            // Badge soumissions
            if (item.submissionCount > 0) {
                // Only a positive count shows the badge.
                tvSubmissionsBadge.visibility = View.VISIBLE
                tvSubmissionsBadge.text = item.submissionCount.toString()
            } else {
                // Resetting to GONE is needed because a recycled holder may still be visible from
                // a previous row that had submissions.
                tvSubmissionsBadge.visibility = View.GONE
            }

            // Couleur indicateur selon priorité
            val indicatorColor = when (form.priority?.lowercase()) {
                "urgent" -> ContextCompat.getColor(itemView.context, R.color.error)
                "high" -> ContextCompat.getColor(itemView.context, R.color.warning)
                else -> ContextCompat.getColor(itemView.context, R.color.primary)
            }
            // Priority is lowercased before matching, so 'URGENT' and 'urgent' both map to the
            // error colour. A null priority or any other value falls back to primary.
            formColorIndicator.setBackgroundColor(indicatorColor)

            // Clic sur la carte
            cardForm.setOnClickListener {
                // Listeners are set on every bind so they capture the form now shown; otherwise a
                // recycled holder would report the form from its earlier row.
                onFormClick(form)
            }

            // Clic sur bouton collecte
            btnCollect.setOnClickListener {
                onCollectClick(form)
            }
            // The long-press listener always returns true, which consumes the event even when no
            // callback was given, so a long press never also fires the normal click.
            cardForm.setOnLongClickListener { onFormLongClick?.invoke(form); true }
        }

        /**
         * Counts questions with a regex over the raw JSON text instead of parsing it: each "type"
         * key whose string value does not begin with section counts once. For objects typed text,
         * section and choice, the result is 2. Values that only start with section, such as
         * sectionEnd, are also excluded, and a null or blank structure gives 0.
         */
        private fun countQuestions(jsonStructure: String?): Int {
            if (jsonStructure.isNullOrBlank()) return 0
            return try {
                // Compter les objets "type" qui ne sont pas "section"
                val regex = """"type"\s*:\s*"(?!section)""".toRegex()
                regex.findAll(jsonStructure).count()
            } catch (e: Exception) {
                // Any failure during matching yields 0 rather than breaking the bind.
                0
            }
        }
    }
}
