/*
 * Binds a list of Form objects to item_form_manager cards, pairing each with its submission count,
 * looked up by form id. onBindViewHolder works out every card field from the form: a description
 * fallback, a question count taken from json_structure, a status that turns the collect button on
 * or off, a priority badge and stripe, the quota, the dates and the instructions. It also shows a
 * collect-count badge. Many view references are nullable, so the layout can leave them out and
 * their steps are skipped. updateData swaps the forms and counts together, and the click callbacks
 * pass back the bound form.
 */
package com.ralrivo.karabayani.ui.forms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Adapteur pour l'affichage des formulaires
 */
class FormsManagerAdapter(
    private var forms: List<Form>,
    private var submissionCounts: Map<Int, Int> = emptyMap(),
    private val onFormClick: (Form) -> Unit,
    private val onCollectClick: (Form) -> Unit,
    private val onMenuClick: (Form, View) -> Unit
) : RecyclerView.Adapter<FormsManagerAdapter.ViewHolder>() {

    /**
     * Looks up every row view once per inflated card. Fields typed nullable may be missing from
     * the layout, in which case findViewById gives null and the bind code skips them.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Card principale
        val cardForm: MaterialCardView = itemView.findViewById(R.id.cardForm)
        val tvFormTitle: TextView = itemView.findViewById(R.id.tvFormTitle)
        val tvFormDescription: TextView = itemView.findViewById(R.id.tvFormDescription)
        val tvQuestionsCount: TextView = itemView.findViewById(R.id.tvQuestionsCount)
        val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        val tvPriority: TextView? = itemView.findViewById(R.id.tvPriority)
        val tvQuota: TextView? = itemView.findViewById(R.id.tvQuota)
        val tvDates: TextView? = itemView.findViewById(R.id.tvDates)
        val tvCollectCount: TextView = itemView.findViewById(R.id.tvCollectCount)
        val tvInstructions: TextView? = itemView.findViewById(R.id.tvInstructions)
        val layoutAssignment: LinearLayout? = itemView.findViewById(R.id.layoutAssignment)
        val layoutInstructions: LinearLayout? = itemView.findViewById(R.id.layoutInstructions)
        val btnMenu: ImageButton = itemView.findViewById(R.id.btnMenu)
        val btnCollect: MaterialButton = itemView.findViewById(R.id.btnCollect)
        
        // Badges
        val badgeQuestions: LinearLayout? = itemView.findViewById(R.id.badgeQuestions)
        val badgeStatus: LinearLayout? = itemView.findViewById(R.id.badgeStatus)
        val badgePriority: LinearLayout? = itemView.findViewById(R.id.badgePriority)
        val badgeCollects: LinearLayout? = itemView.findViewById(R.id.badgeCollects)
        val ivStatusIcon: ImageView? = itemView.findViewById(R.id.ivStatusIcon)
        
        // Priority
        val ivPriorityIcon: ImageView? = itemView.findViewById(R.id.ivPriorityIcon)
        val viewPriorityStripe: View? = itemView.findViewById(R.id.viewPriorityStripe)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
     * only so the layout params resolve.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_manager, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holders are recycled, so every view that one branch changes must also be set in the other
     * branches, or it keeps the previous form's state.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val form = forms[position]
        val context = holder.itemView.context

        // Titre
        holder.tvFormTitle.text = form.title
        
        // Description
        holder.tvFormDescription.text = if (!form.description.isNullOrBlank()) {
            form.description
        } else {
            "Aucune description"
        }
        
        // Nombre de questions
        val questionsCount = countQuestions(form.json_structure)
        holder.tvQuestionsCount.text = "$questionsCount questions"
        
        // Statut valide/invalide
        val isValid = !form.json_structure.isNullOrBlank()
        if (!isValid) {
            holder.tvStatus.text = "Invalide"
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.error))
            holder.badgeStatus?.setBackgroundResource(R.drawable.bg_badge_error)
            holder.ivStatusIcon?.setImageResource(R.drawable.ic_close)
            holder.ivStatusIcon?.setColorFilter(ContextCompat.getColor(context, R.color.error))
            // Disabling does not dim a MaterialButton enough here, so alpha is lowered as well;
            // the valid branch restores both for recycled holders.
            holder.btnCollect.isEnabled = false
            holder.btnCollect.alpha = 0.5f
        } else {
            holder.tvStatus.text = "Prêt"
            holder.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.success))
            holder.badgeStatus?.setBackgroundResource(R.drawable.bg_badge_status_ready)
            holder.ivStatusIcon?.setImageResource(R.drawable.ic_check)
            holder.ivStatusIcon?.setColorFilter(ContextCompat.getColor(context, R.color.success))
            holder.btnCollect.isEnabled = true
            holder.btnCollect.alpha = 1f
        }

        // === Priorité avec indicateur visuel ===
        holder.badgePriority?.let { badge ->
            when (form.priority?.lowercase()) {
                "urgent" -> {
                    // Priority is lowercased before matching, so "URGENT" lands here, while a null
                    // priority falls to the else branch. When the layout has no badgePriority the
                    // whole block is skipped, stripe included.
                    holder.tvPriority?.text = "🔥 Urgent"
                    holder.tvPriority?.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                    badge.setBackgroundResource(R.drawable.bg_badge_priority_urgent)
                    holder.ivPriorityIcon?.setColorFilter(ContextCompat.getColor(context, android.R.color.white))
                    // Stripe couleur d'erreur pour urgent
                    holder.viewPriorityStripe?.setBackgroundColor(ContextCompat.getColor(context, R.color.error))
                    badge.visibility = View.VISIBLE
                }
                "high", "haute" -> {
                    holder.tvPriority?.text = "⚠️ Haute"
                    holder.tvPriority?.setTextColor(ContextCompat.getColor(context, android.R.color.white))
                    badge.setBackgroundResource(R.drawable.bg_badge_priority_high)
                    holder.ivPriorityIcon?.setColorFilter(ContextCompat.getColor(context, android.R.color.white))
                    // An ARGB literal like this is a Long in Kotlin, so toInt() turns it into the
                    // signed Int that the color setters take.
                    holder.viewPriorityStripe?.setBackgroundColor(0xFFEF4444.toInt())
                    badge.visibility = View.VISIBLE
                }
                "medium", "normal" -> {
                    holder.tvPriority?.text = "Normal"
                    holder.tvPriority?.setTextColor(0xFFEF4444.toInt())
                    badge.setBackgroundResource(R.drawable.bg_badge_priority_normal)
                    holder.ivPriorityIcon?.setColorFilter(0xFFEF4444.toInt())
                    // Strip primaire pour normal (pas de différence)
                    holder.viewPriorityStripe?.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
                    // Text and colors are still set for normal priority even though the badge is
                    // then hidden.
                    badge.visibility = View.GONE // Masquer si normal (standard)
                }
                "low", "basse" -> {
                    holder.tvPriority?.text = "Basse"
                    holder.tvPriority?.setTextColor(0xFF0EA5E9.toInt())
                    badge.setBackgroundResource(R.drawable.bg_badge_priority_low)
                    holder.ivPriorityIcon?.setColorFilter(0xFF0EA5E9.toInt())
                    holder.viewPriorityStripe?.setBackgroundColor(0xFF0EA5E9.toInt())
                    badge.visibility = View.VISIBLE
                }
                else -> {
                    // Par défaut, stripe primaire, badge masqué
                    holder.viewPriorityStripe?.setBackgroundColor(ContextCompat.getColor(context, R.color.primary))
                    // tvPriority is not reset here and may keep a previous form's text, but it
                    // stays unseen because the badge is hidden.
                    badge.visibility = View.GONE
                }
            }
        }

        // === Quota ===
        form.quota?.let { quota ->
            if (quota > 0) {
                // Only a positive quota is shown; zero or a negative value hides the view, the
                // same as null.
                holder.tvQuota?.text = "$quota soumissions"
                holder.tvQuota?.visibility = View.VISIBLE
            } else {
                holder.tvQuota?.visibility = View.GONE
            }
        } ?: run {
            // Runs only when quota is null, since the let branch always returns Unit.
            holder.tvQuota?.visibility = View.GONE
        }

        // === Dates ===
        holder.tvDates?.let { tvDates ->
            val startDate = formatDate(form.start_date)
            // Both dates go through formatDate, so a "yyyy-MM-dd" value with day 5 and month 3 is
            // shown as "05/03".
            val endDate = formatDate(form.end_date)
            
            // Cases are checked in order: both dates give a range, then start-only gives "Depuis",
            // then end-only gives "Jusqu'à".
            when {
                startDate != null && endDate != null -> {
                    tvDates.text = "$startDate - $endDate"
                    tvDates.visibility = View.VISIBLE
                }
                startDate != null -> {
                    tvDates.text = "Depuis $startDate"
                    tvDates.visibility = View.VISIBLE
                }
                endDate != null -> {
                    tvDates.text = "Jusqu'à $endDate"
                    tvDates.visibility = View.VISIBLE
                }
                else -> {
                    tvDates.visibility = View.GONE
                }
            }
        }

        // === Instructions ===
        var hasInstructions = false
        // hasInstructions stays false when the layout has no tvInstructions, and then
        // layoutInstructions is left untouched.
        holder.tvInstructions?.let { tvInstructions ->
            val instructions = form.instructions
            if (!instructions.isNullOrBlank()) {
                tvInstructions.text = instructions
                holder.layoutInstructions?.visibility = View.VISIBLE
                hasInstructions = true
            } else {
                holder.layoutInstructions?.visibility = View.GONE
            }
        }

        // === Layout Assignment (visible si dates, quota ou instructions) ===
        val hasAssignmentInfo = (holder.tvDates?.visibility == View.VISIBLE) || 
                                ((form.quota ?: 0) > 0) ||
                                hasInstructions
        // This depends on tvDates visibility having been set just above, so the dates step must
        // run first. A missing tvDates counts as no dates, and the quota is checked on the form
        // rather than on tvQuota.
        holder.layoutAssignment?.visibility = if (hasAssignmentInfo) View.VISIBLE else View.GONE

        // === Nombre de collectes ===
        val collectCount = submissionCounts[form.id] ?: 0
        // A form id missing from the map counts as 0. Only counts above 1 take the plural, so 0
        // and 1 read "collecte" and 2 reads "collectes".
        holder.tvCollectCount.text = "$collectCount collecte${if (collectCount > 1) "s" else ""}"
        
        // Changer la couleur selon le nombre
        holder.badgeCollects?.let { badge ->
            when {
                // Three bands: exactly 0, then 1 to 9, then 10 or more; a negative count from the
                // map would fall into the second band.
                collectCount == 0 -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_collects)
                    holder.tvCollectCount.setTextColor(0xFFF59E0B.toInt())
                }
                collectCount < 10 -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_status_ready)
                    holder.tvCollectCount.setTextColor(0xFF10B981.toInt())
                }
                else -> {
                    badge.setBackgroundResource(R.drawable.bg_badge_questions)
                    holder.tvCollectCount.setTextColor(0xFF5B5FC7.toInt())
                }
            }
        }

        // Listeners
        holder.cardForm.setOnClickListener { onFormClick(form) }
        // Listeners are set again on every bind so that the lambdas capture the current form and
        // not the one a recycled holder last showed.
        holder.btnCollect.setOnClickListener { onCollectClick(form) }
        holder.btnMenu.setOnClickListener { anchorView ->
            onMenuClick(form, anchorView)
        }
    }

    /**
     * Item count follows the current forms list; submissionCounts does not affect it.
     */
    override fun getItemCount(): Int = forms.size

    /**
     * Met à jour les données
     */
    fun updateData(newForms: List<Form>, newSubmissionCounts: Map<Int, Int> = emptyMap()) {
        // Calling with only newForms resets every count to 0 because of the default empty map.
        // notifyDataSetChanged then rebinds every visible row.
        forms = newForms
        submissionCounts = newSubmissionCounts
        notifyDataSetChanged()
    }

    /**
     * Compte le nombre de questions dans le JSON
     */
    private fun countQuestions(jsonStructure: String?): Int {
        // Null or blank input gives 0 without running the regex.
        if (jsonStructure.isNullOrBlank()) return 0
        
        return try {
            // Compter les types de questions (pas les sections)
            val regex = """"type"\s*:\s*"(?!section)""".toRegex()
            regex.findAll(jsonStructure).count()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Formate une date ISO en format court dd/MM
     */
    private fun formatDate(dateStr: String?): String? {
        // Null or blank input returns null, which the dates step reads as "no date".
        if (dateStr.isNullOrBlank()) return null
        return try {
            // Formatters are built on each call with the default locale, so nothing is shared
            // between binds.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("dd/MM", Locale.getDefault())
            // parse(String) reads from the start of the text and ignores what follows, so a value
            // with a time suffix after the date still parses.
            val date = inputFormat.parse(dateStr)
            date?.let { outputFormat.format(it) }
        } catch (e: Exception) {
            // When parsing fails the raw string is shown, cut to its first 10 characters.
            dateStr.take(10)
        }
    }
}
