/*
 * Builds the views for advanced question types and keeps their answers in formData, the map it
 * shares with its renderer. A calculate field records its TextView in calculateViews, so
 * recalculateAll can later refresh both the value and the display. The cascade links three
 * spinners through listener objects that share the selected region and department codes. A table
 * republishes all its rows on every keystroke, and photo and audio fields hand file picking to
 * DynamicFormActivity.
 */
package com.ralrivo.karabayani.ui.form

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.data.models.FormQuestion
import com.ralrivo.karabayani.data.models.NigerGeoData
import com.ralrivo.karabayani.utils.FormulaEvaluator
import kotlin.jvm.internal.Ref

/**
 * Champs avancés de UnifiedFormRenderer : calcul, cascade Région/Département/Commune, tableau,
 * photo et audio. formData est la map vivante du renderer ; onValueChanged est son rappel de
 * changement, qui appelle lui-même recalculateAll.
 */
class AdvancedFieldRenderers(
    private val context: Context,
    private val formData: MutableMap<String, Any?>,
    private val onValueChanged: (String, Any?) -> Unit
) {

    /**
     * Keyed by question id and filled only by createCalculateField. recalculateAll still writes
     * formData for questions that have no view here.
     */
    private val calculateViews = mutableMapOf<String, TextView>()

    /**
     * Recalcule les questions "calculate" avec FormulaEvaluator. N'appelle pas onValueChanged, qui
     * rappelle cette fonction.
     */
    fun recalculateAll(questions: List<FormQuestion>) {
        // The type is matched case-insensitively, and formula is used before calculation.
        // Questions are evaluated in list order, so a formula that reads a later calculate
        // question gets that question's value from the previous pass.
        questions.filter { it.type.lowercase() == "calculate" }.forEach { q ->
            val formula = q.formula ?: q.calculation ?: return@forEach
            val result = FormulaEvaluator.evaluate(formula, formData)
            // A null result is stored as well, replacing the old value, and shows as "--".
            formData[q.id] = result
            // The number is formatted with the question's decimalPlaces, or with 2 when none is
            // set.
            calculateViews[q.id]?.text =
                result?.let { FormulaEvaluator.formatNumber(it, q.decimalPlaces ?: 2) } ?: "--"
        }
    }

    fun createCalculateField(q: FormQuestion): View? {
        val valueView = TextView(context).apply {
            text = "--"
            textSize = 18f
            // The tag lets the view be found by findViewWithTag(q.id).
            tag = q.id
        }
        calculateViews[q.id] = valueView
        return column(q).apply { addView(valueView) }
    }

    fun createCascadeField(q: FormQuestion): View? {
        // Returns no view unless the host is DynamicFormActivity, because the three listeners need
        // it.
        val activity = context as? DynamicFormActivity ?: return null
        // A missing flag counts as shown; only an explicit false hides a level. Hiding the
        // department also hides the commune.
        val showDepartement = q.showDepartement != false
        val showCommune = showDepartement && q.showCommune != false
        // These shared holders let the department and commune listeners read the codes chosen in
        // the spinners above them.
        val selectedRegionCode = Ref.ObjectRef<String?>()
        val selectedDeptCode = Ref.ObjectRef<String?>()

        // The prompt takes position 0, so positions in this spinner are one more than indexes in
        // NigerGeoData.regions.
        val regionSpinner = spinner(listOf("-- Sélectionner une région --") + NigerGeoData.regions.map { it.name }, "${q.id}_region")
        val deptSpinner = if (showDepartement) spinner(listOf("-- Sélectionner un département --"), "${q.id}_departement") else null
        val communeSpinner = if (showCommune) spinner(listOf("-- Sélectionner une commune --"), "${q.id}_commune") else null
        // The lower spinners start disabled and hold only their prompt.
        deptSpinner?.isEnabled = false
        communeSpinner?.isEnabled = false

        val regionCard = card(q.labelRegion ?: "Région", regionSpinner)
        val deptCard = deptSpinner?.let { card(q.labelDepartement ?: "Département", it) }
        val communeCard = communeSpinner?.let { card(q.labelCommune ?: "Commune", it) }

        regionSpinner.onItemSelectedListener = CascadeRegionListener(
            selectedRegionCode, deptSpinner, communeSpinner, regionCard, activity, q, showDepartement, deptCard
        )
        deptSpinner?.onItemSelectedListener = CascadeDepartementListener(
            selectedRegionCode, selectedDeptCode, communeSpinner, deptCard, activity, q, showCommune, communeCard
        )
        communeSpinner?.onItemSelectedListener = CascadeCommuneListener(
            communeCard, activity, selectedRegionCode, selectedDeptCode, q
        )

        return column(q).apply {
            addView(regionCard)
            deptCard?.let { addView(it) }
            communeCard?.let { addView(it) }
        }
    }

    /**
     * Chaque ligne est une map colonne → texte ; la valeur de la question est la liste des lignes.
     */
    fun createTableField(q: FormQuestion): View? {
        val columns = q.columns ?: return null
        // Holds one map per displayed row, in display order; each map is filled by that row's
        // EditTexts.
        val rows = mutableListOf<MutableMap<String, String>>()
        val rowsContainer = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        // This local function keeps a reference to rows, columns and q, so rows added later update
        // the same list.
        fun addRow() {
            val row = mutableMapOf<String, String>()
            rows.add(row)
            val rowView = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            columns.forEach { col ->
                rowView.addView(EditText(context).apply {
                    hint = col.label
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {
                            // After each edit the whole table is copied with toMap, so the stored
                            // value does not share the live row maps. Two rows with one filled
                            // cell give [{col=value}, {}]; empty rows are kept.
                            row[col.id] = s.toString()
                            val value = rows.map { it.toMap() }
                            formData[q.id] = value
                            onValueChanged(q.id, value)
                        }
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    })
                })
            }
            rowsContainer.addView(rowView)
        }

        // One empty row exists from the start, but formData gets a value only once a cell is
        // edited.
        addRow()
        return column(q).apply {
            addView(rowsContainer)
            addView(MaterialButton(context).apply {
                text = "+ Ajouter une ligne"
                // A null maxRows means no limit. With maxRows 3 and three rows, the click does
                // nothing. Rows cannot be removed.
                setOnClickListener { if (q.maxRows == null || rows.size < q.maxRows) addRow() }
            })
        }
    }

    fun createPhotoField(q: FormQuestion): View? = fileField(q, "📷 Choisir une photo", "image/*")

    fun createAudioField(q: FormQuestion): View? = fileField(q, "🎤 Choisir un enregistrement", "audio/*")

    private fun fileField(q: FormQuestion, buttonText: String, mimeType: String): View {
        return column(q).apply {
            addView(MaterialButton(context).apply {
                text = buttonText
                // The click does nothing when the context is not a DynamicFormActivity.
                setOnClickListener { (context as? DynamicFormActivity)?.pickFile(q.id, mimeType) }
            })
            addView(TextView(context).apply {
                text = "Aucun fichier"
                // The tag q.id + "_display" lets this label be found with findViewWithTag.
                tag = q.id + "_display"
            })
        }
    }

    private fun column(q: FormQuestion): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(16, 16, 16, 16)
        addView(TextView(context).apply {
            // A required question gets " *" after its label.
            text = q.label + if (q.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
    }

    /**
     * The tag is the question id plus a level suffix, e.g. "<id>_region", so each spinner can be
     * found with findViewWithTag.
     */
    private fun spinner(items: List<String>, tagName: String): Spinner = Spinner(context).apply {
        tag = tagName
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, items)
    }

    private fun card(label: String, spinner: Spinner): MaterialCardView = MaterialCardView(context).apply {
        strokeWidth = 1
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 8, 16, 8)
            addView(TextView(context).apply { text = label })
            addView(spinner)
        })
    }
}
