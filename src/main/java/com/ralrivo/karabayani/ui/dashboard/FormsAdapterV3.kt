/*
 * Fills RecyclerView rows for forms with a title, a question-count or description line, a
 * submission count, a last-collection line, a recent-start badge and an optional quota progress
 * bar. Three sources are held in mutable fields: the forms, counts by form id and last submission
 * dates by form id. updateData swaps all three together and then redraws the list. Each holder
 * reads those fields at bind time, so rows reflect the latest update. Tapping a row hands its form
 * to the click callback.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form

class FormsAdapterV3(
    private var forms: List<Form>,
    private var submissionCounts: Map<Int, Int>,
    private var lastSubmissions: Map<Int, java.util.Date?> = emptyMap(),
    private val onFormClick: (Form) -> Unit
) : RecyclerView.Adapter<FormsAdapterV3.FormViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_v3, parent, false)
        return FormViewHolder(view)
    }

    override fun onBindViewHolder(holder: FormViewHolder, position: Int) {
        holder.bind(forms[position])
    }

    override fun getItemCount(): Int = forms.size

    fun updateData(newForms: List<Form>, newSubmissionCounts: Map<Int, Int>, newLastSubmissions: Map<Int, java.util.Date?> = emptyMap()) {
        forms = newForms
        submissionCounts = newSubmissionCounts
        lastSubmissions = newLastSubmissions
        // Redraws every row because no per-item change is computed; calling without
        // newLastSubmissions clears all dates to the empty default.
        notifyDataSetChanged()
    }

    inner class FormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val viewIconBg: View = itemView.findViewById(R.id.viewIconBg)
        val ivFormIcon: ImageView = itemView.findViewById(R.id.ivFormIcon)
        val tvFormTitle: TextView = itemView.findViewById(R.id.tvFormTitle)
        val tvFormDescription: TextView = itemView.findViewById(R.id.tvFormDescription)
        val tvNewBadge: TextView = itemView.findViewById(R.id.tvNewBadge)
        val tvCollectionsCount: TextView = itemView.findViewById(R.id.tvCollectionsCount)
        val layoutLastCollection: LinearLayout = itemView.findViewById(R.id.layoutLastCollection)
        val tvLastCollection: TextView = itemView.findViewById(R.id.tvLastCollection)
        /**
         * These three lookups are nullable, and bind uses safe calls on them, so a layout without
         * the progress views still binds.
         */
        val layoutProgress: LinearLayout? = itemView.findViewById(R.id.layoutProgress)
        val progressForm: android.widget.ProgressBar? = itemView.findViewById(R.id.progressForm)
        val tvProgressPercent: TextView? = itemView.findViewById(R.id.tvProgressPercent)

        fun bind(form: Form) {
            tvFormTitle.text = form.title

            val questionsCount = countQuestions(form.json_structure)
            val collectionsCount = submissionCounts[form.id] ?: 0

            // Description avec nombre de questions
            tvFormDescription.text = if (questionsCount > 0) {
                "$questionsCount question${if (questionsCount > 1) "s" else ""}"
            } else {
                // When no countable questions are found, the form's own description is shown
                // instead, or the fixed label if that description is null.
                form.description ?: "Formulaire"
            }

            // Badge nombre de collectes
            tvCollectionsCount.text = collectionsCount.toString()

            // Afficher la dernière collecte
            val lastSubmission = lastSubmissions[form.id]
            // A known date takes priority over the count, and the container is made visible in all
            // three branches; for example, 3 collections with no date read as a plural count line.
            if (lastSubmission != null) {
                layoutLastCollection.visibility = View.VISIBLE
                tvLastCollection.text = "Dernière: ${formatRelativeTime(lastSubmission)}"
            } else if (collectionsCount > 0) {
                layoutLastCollection.visibility = View.VISIBLE
                tvLastCollection.text = "$collectionsCount collecte${if (collectionsCount > 1) "s" else ""} effectuée${if (collectionsCount > 1) "s" else ""}"
            } else {
                // Toujours afficher
                layoutLastCollection.visibility = View.VISIBLE
                tvLastCollection.text = "Aucune collecte"
            }

            // Badge "NEW" si formulaire créé récemment (dans les 3 derniers jours)
            var showNew = false
            form.start_date?.let { dateStr ->
                try {
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                    val startDate = sdf.parse(dateStr)
                    val threeDaysAgo = System.currentTimeMillis() - java.util.concurrent.TimeUnit.DAYS.toMillis(3)
                    // The parsed date is midnight of the start day in the default time zone. A
                    // start within the last three days shows the badge; a null or unparseable date
                    // leaves it hidden.
                    showNew = (startDate?.time ?: 0) > threeDaysAgo
                } catch (e: Exception) { }
            }
            tvNewBadge.visibility = if (showNew) View.VISIBLE else View.GONE

            // Barre de progression si quota défini
            if (form.quota != null && form.quota > 0) {
                layoutProgress?.visibility = View.VISIBLE
                // For example, 10 collections against a quota of 40 give 25%, while 50 against 40
                // give 125, which is clamped to 100.
                val progress = ((collectionsCount.toFloat() / form.quota) * 100).toInt().coerceIn(0, 100)
                progressForm?.progress = progress
                tvProgressPercent?.text = "$progress%"
            } else {
                layoutProgress?.visibility = View.GONE
            }

            itemView.setOnClickListener {
                onFormClick(form)
            }
        }

        /**
         * Counts field definitions by matching every quoted type value anywhere in the text,
         * lowercasing it and skipping the layout and metadata kinds listed below, so the nesting
         * format does not matter. For example, a section holding fields typed text and integer
         * counts as 2, because section is excluded. Null or blank input gives 0.
         */
        private fun countQuestions(jsonStructure: String?): Int {
            if (jsonStructure.isNullOrBlank()) return 0

            return try {
                // Approche JSON-agnostique : extraire toutes les valeurs "type" de définition de champ
                // quel que soit le format (rootNodes, nodes, questions, sections, etc.)
                val typeRegex = Regex(""""type"\s*:\s*"([^"]+)"""")
                val containerTypes = setOf("section", "group", "page",
                    "note", "calculate", "hidden", "start", "end",
                    "deviceid", "phonenumber", "today", "username")

                typeRegex.findAll(jsonStructure)
                    .map { it.groupValues[1].lowercase() }
                    .count { it !in containerTypes }
            } catch (e: Exception) {
                0
            }
        }

        /**
         * Picks the coarsest unit that the elapsed time fits under, truncating: 90 minutes gives
         * il y a 1h, 3.5 days gives il y a 3j, and a week or more falls back to an absolute
         * day/month/year date. A future date has a negative difference and so reads as à
         * l'instant.
         */
        private fun formatRelativeTime(date: java.util.Date): String {
            val now = System.currentTimeMillis()
            val diff = now - date.time

            return when {
                diff < java.util.concurrent.TimeUnit.MINUTES.toMillis(1) -> "à l'instant"
                diff < java.util.concurrent.TimeUnit.HOURS.toMillis(1) -> {
                    val minutes = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(diff)
                    "il y a $minutes min"
                }
                diff < java.util.concurrent.TimeUnit.DAYS.toMillis(1) -> {
                    val hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(diff)
                    "il y a ${hours}h"
                }
                diff < java.util.concurrent.TimeUnit.DAYS.toMillis(7) -> {
                    val days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(diff)
                    "il y a ${days}j"
                }
                else -> {
                    val sdf = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.FRENCH)
                    sdf.format(date)
                }
            }
        }
    }
}
