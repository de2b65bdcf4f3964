/*
 * Binds a fixed list of forms to RecyclerView rows, each showing the title, a question count read
 * from the form's JSON structure, and a submission count looked up by form id. The holder's bind
 * reads the outer adapter's list, count map and shared Gson instance. Tapping a row passes its
 * form to the callback. The list and counts are set only at construction and never replaced.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form

class FormsAdapterV2(
    private val forms: List<Form>,
    private val submissionCounts: Map<Int, Int>,
    private val onFormClick: (Form) -> Unit
) : RecyclerView.Adapter<FormsAdapterV2.FormViewHolder>() {

    /**
     * One parser is shared by every holder, because FormViewHolder is an inner class and reaches
     * it from countQuestions.
     */
    private val gson = Gson()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_form_v3, parent, false)
        return FormViewHolder(view)
    }

    override fun onBindViewHolder(holder: FormViewHolder, position: Int) {
        holder.bind(forms[position])
    }

    override fun getItemCount(): Int = forms.size

    inner class FormViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivFormIcon: ImageView = itemView.findViewById(R.id.ivFormIcon)
        val tvFormTitle: TextView = itemView.findViewById(R.id.tvFormTitle)
        val tvFormDescription: TextView = itemView.findViewById(R.id.tvFormDescription)
        val tvCollectionsCount: TextView = itemView.findViewById(R.id.tvCollectionsCount)

        fun bind(form: Form) {
            tvFormTitle.text = form.title

            val questionsCount = countQuestions(form.json_structure)
            val collectionsCount = submissionCounts[form.id] ?: 0

            // Format description avec questions et collectes
            tvFormDescription.text = "$questionsCount questions • $collectionsCount collectes"

            // Afficher le nombre de collectes dans le badge
            tvCollectionsCount.text = collectionsCount.toString()

            // The listener is reset on every bind so that a recycled row reports the form it now
            // shows, not the one it was first bound to.
            itemView.setOnClickListener {
                onFormClick(form)
            }
        }

        /**
         * Counts the entries of a top-level questions array or, if that key is absent, sums the
         * fields arrays across all sections; for example, sections with 3 and 4 fields give 7.
         * Null or blank input, JSON with neither key, and any parse or cast error all give 0.
         */
        private fun countQuestions(jsonStructure: String?): Int {
            if (jsonStructure.isNullOrBlank()) return 0

            return try {
                val jsonObject = gson.fromJson(jsonStructure, com.google.gson.JsonObject::class.java)

                when {
                    jsonObject.has("questions") -> {
                        jsonObject.getAsJsonArray("questions")?.size() ?: 0
                    }
                    jsonObject.has("sections") -> {
                        val sections = jsonObject.getAsJsonArray("sections")
                        sections?.sumOf { section ->
                            (section as? JsonObject)?.getAsJsonArray("fields")?.size() ?: 0
                        } ?: 0
                    }
                    else -> 0
                }
            } catch (e: Exception) {
                0
            }
        }
    }
}
