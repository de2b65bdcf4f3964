/*
 * Builds an Android form inside the given LinearLayout from a JSON form structure parsed with
 * Gson, and keeps every answer in one map keyed by question id. renderForm resets all state,
 * shares that map with AdvancedFieldRenderers, sorts the questions and creates one view per
 * question. Built-in fields write their value, notify onFieldChanged, then call
 * evaluateAllConditions, which recalculates computed fields and shows or hides every view.
 * Picker-style fields only raise an action, and the screen returns the result through
 * setFieldValue. validate and getVisibleQuestions read the same map and visibility rules, so they
 * reflect the latest answers.
 */
package com.ralrivo.karabayani.ui.form

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.ralrivo.karabayani.data.models.FormQuestion
import com.ralrivo.karabayani.data.models.KarabayaniFormStructure
import com.ralrivo.karabayani.data.models.QuestionCondition

/**
 * ════════════════════════════════════════════════════
 * UNIFIED FORM RENDERER
 * ════════════════════════════════════════════════════
 * 
 * ✅ Rendre les formulaires à PARTIR DE json_structure UNIQUEMENT
 * ✅ Supporter 20+ types de champs
 * ✅ Gérer les conditions de visibilité
 * ✅ Validation & Calcul
 */
class UnifiedFormRenderer(
    private val context: Context,
    private val container: LinearLayout
) {

    /**
     * One Gson instance, used only by renderForm to map the JSON onto KarabayaniFormStructure.
     */
    private val gson = Gson()
    /**
     * Assigned as soon as Gson returns, so it keeps the parsed structure even when rendering later
     * fails or finds no questions.
     */
    private var formStructure: KarabayaniFormStructure? = null
    /**
     * The sorted question list; findParentSection and checkSectionComplete both depend on its
     * index order.
     */
    private var questions: List<FormQuestion> = emptyList()
    /**
     * Outer view of each rendered question by id, used to toggle visibility; "hidden" questions
     * never get an entry.
     */
    private val fieldViews = mutableMapOf<String, View>()
    /**
     * Shared by reference with AdvancedFieldRenderers. Built-in fields store a String (text,
     * select_one), a Long, Double or null (numbers), or a List<String> (select_multiple);
     * setFieldValue can store anything.
     */
    private val formData = mutableMapOf<String, Any?>()
    /**
     * Assigned only in renderForm once a structure is parsed, so evaluateAllConditions and
     * setFieldValue throw if called before a successful renderForm.
     */
    private lateinit var advancedRenderers: AdvancedFieldRenderers
    /**
     * Read each time a field changes, not captured, so replacing it takes effect on the next
     * change.
     */
    private var onFieldChanged: ((String, Any?) -> Unit)? = null

    /**
     * Receives "pick_date", "pick_time", "get_location", "open_signature" or "scan_barcode" with
     * the question id.
     */
    private var onActionRequested: ((questionId: String, action: String) -> Unit)? = null

    /**
     * Replaces both callbacks; omitted arguments reset them to null. Because listeners read the
     * properties at event time, this works before or after renderForm.
     */
    fun setCallbacks(onFieldChanged: ((String, Any?) -> Unit)? = null, onActionRequested: ((String, String) -> Unit)? = null) {
        this.onFieldChanged = onFieldChanged
        this.onActionRequested = onActionRequested
    }

    /**
     * Returns true only when the JSON parses to a non-null structure with at least one question.
     * For blank input the container is not cleared, so the error line is appended below any
     * existing views.
     */
    fun renderForm(jsonStructure: String?): Boolean {
        if (jsonStructure.isNullOrBlank()) {
            Log.e(TAG, "json_structure vide")
            showError("Structure de formulaire vide")
            return false
        }

        return try {
            Log.d(TAG, "=== PARSING JSON ===")
            formStructure = gson.fromJson(jsonStructure, KarabayaniFormStructure::class.java)

            formStructure?.let { structure ->
                container.removeAllViews()
                fieldViews.clear()
                formData.clear()
                // The lambda refers to advancedRenderers, which is assigned by then because it
                // only runs on a later field change. It recalculates and notifies but does not
                // re-evaluate visibility itself.
                advancedRenderers = AdvancedFieldRenderers(
                    context,
                    formData,
                    { fieldId, value ->
                        advancedRenderers.recalculateAll(questions)
                        onFieldChanged?.invoke(fieldId, value)
                    }
                )
                // sortedBy is stable, so questions with equal sortPosition keep their JSON order;
                // a missing questions list becomes empty.
                questions = structure.questions?.sortedBy { it.sortPosition } ?: emptyList()
                if (questions.isEmpty()) {
                    showError("Aucune question")
                    // This return leaves renderForm itself, not just the let block, after the
                    // container has already been cleared.
                    return false
                }
                Log.d(TAG, "Rendu de ${questions.size} questions")
                structure.form?.title?.let { container.addView(createFormTitle(it)) }
                questions.forEach { renderQuestion(it) }
                // Run once after every view exists, so calculated fields show values before any
                // input.
                advancedRenderers.recalculateAll(questions)
                true
            } ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Erreur parsing", e)
            showError("Erreur: ${e.message}")
            false
        }
    }

    private fun renderQuestion(question: FormQuestion) {
        // The type is lowercased for matching, so "Select_One" and "select_one" render the same;
        // "datetime" reuses the date picker and its "pick_date" action.
        val view: View? = when (question.type.lowercase()) {
            "text" -> createTextField(question)
            "integer" -> createIntegerField(question)
            "decimal" -> createDecimalField(question)
            "section" -> createSectionField(question)
            "select_one" -> createSelectOneField(question)
            "select_multiple" -> createSelectMultipleField(question)
            "date" -> createDateField(question)
            "time" -> createTimeField(question)
            "datetime" -> createDateTimeField(question)
            "geopoint" -> createGeopointField(question)
            "signature" -> createSignatureField(question)
            "barcode" -> createBarcodeField(question)
            "note" -> createNoteField(question)
            "calculate" -> advancedRenderers.createCalculateField(question)
            "cascade", "cascading" -> advancedRenderers.createCascadeField(question)
            "table" -> advancedRenderers.createTableField(question)
            "photo", "image" -> advancedRenderers.createPhotoField(question)
            "audio" -> advancedRenderers.createAudioField(question)
            "textarea" -> createTextField(question)
            "hidden" -> null /* Ne pas afficher */
            else -> {
                Log.w(TAG, "Type non supporté: ${question.type}")
                // Unknown types still get a red placeholder view, which is registered and spaced
                // like any other question.
                createUnsupportedField(question)
            }
        }

        if (view != null) {
            // A question hidden by its conditions still gets its view, so evaluateAllConditions
            // can show it later.
            if (!shouldShowQuestion(question)) view.visibility = View.GONE
            fieldViews[question.id] = view
            container.addView(view)
            // The spacer belongs to the container, not the question view, so hiding a question
            // leaves its 24-pixel gap in place.
            addSpacing()
        }
    }

    private fun createFormTitle(title: String): TextView {
        return TextView(context).apply {
            text = title
            textSize = 24f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, 32)
        }
    }

    /**
     * Used for both "text" and "textarea". Clearing the box stores "" rather than null, which
     * validate treats as missing.
     */
    private fun createTextField(question: FormQuestion): TextInputLayout {
        val layout = TextInputLayout(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hint = question.label + if (question.isRequired) " *" else ""
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        }

        val editText = TextInputEditText(context).apply {
            tag = question.id
            hint = question.placeholder
            // This compares the raw type, so the multi-line flag is set only when the type is
            // written in lower case.
            inputType = if (question.type == "textarea") {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            } else {
                InputType.TYPE_CLASS_TEXT
            }

            addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        formData[question.id] = s.toString()
                        onFieldChanged?.invoke(question.id, s.toString())
                        // Order matters: the value is stored before notifying and before
                        // conditions run, so both see the new text.
                        evaluateAllConditions()
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
        }

        layout.addView(editText)
        return layout
    }

    private fun createIntegerField(question: FormQuestion): TextInputLayout {
        return createNumericField(question, InputType.TYPE_CLASS_NUMBER)
    }

    private fun createDecimalField(question: FormQuestion): TextInputLayout {
        return createNumericField(question, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
    }

    /**
     * Shared by integer and decimal fields; only the keyboard input type and the parsed number
     * type differ.
     */
    private fun createNumericField(question: FormQuestion, inputType: Int): TextInputLayout {
        val layout = TextInputLayout(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hint = question.label + if (question.isRequired) " *" else ""
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
        }

        val editText = TextInputEditText(context).apply {
            tag = question.id
            hint = question.placeholder
            this.inputType = inputType

            addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // An empty or partial entry such as "-" or "." stores null. Integers are
                        // stored as Long, so "42" stays "42" for an "equals" condition.
                        val num: Number? = if (question.type.lowercase() == "integer") s.toString().toLongOrNull() else s.toString().toDoubleOrNull()
                        formData[question.id] = num
                        onFieldChanged?.invoke(question.id, num)
                        evaluateAllConditions()
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
        }

        layout.addView(editText)
        return layout
    }

    /**
     * The stored value is the chosen button's label text, so conditions on this field compare
     * against choice labels.
     */
    private fun createSelectOneField(question: FormQuestion): View {
        val containerView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        // Label
        containerView.addView(TextView(context).apply {
            text = question.label + if (question.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })

        // RadioGroup
        val radioGroup = RadioGroup(context).apply {
            tag = question.id
            orientation = RadioGroup.VERTICAL
        }

        question.choices?.forEach { choice ->
            radioGroup.addView(RadioButton(context).apply {
                text = choice
                textSize = 14f
            })
        }

        // RadioGroup gives each unlabelled RadioButton a generated id when it is added, which lets
        // the checked id be resolved back to its button here.
        radioGroup.setOnCheckedChangeListener { group, id ->
            val selected = group.findViewById<RadioButton>(id)
            val value = selected?.text.toString()
            formData[question.id] = value
            onFieldChanged?.invoke(question.id, value)
            evaluateAllConditions()
        }

        containerView.addView(radioGroup)
        return containerView 
    }

    /**
     * The tag sits on the container, since each choice is its own CheckBox.
     */
    private fun createSelectMultipleField(question: FormQuestion): View {
        val containerView = LinearLayout(context).apply {
            tag = question.id
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        containerView.addView(TextView(context).apply {
            text = question.label + if (question.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })

        // Local to this field and captured by every CheckBox listener; formData receives a copy on
        // each change.
        val selected = mutableListOf<String>()
        question.choices?.forEach { choice ->
            containerView.addView(CheckBox(context).apply {
                text = choice
                // The list keeps click order, not choice order. Checking B then A stores [B, A],
                // whose string form "[B, A]" will not equal a condition value of "[A, B]".
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) selected.add(choice)
                    else selected.remove(choice)
                    // Unchecking every box stores an empty list, not null. validate() treats that
                    // as empty.
                    formData[question.id] = selected.toList()
                    onFieldChanged?.invoke(question.id, selected.toList())
                    evaluateAllConditions()
                }
            })
        }

        return containerView
    }

    /**
     * Shows only a label and a button; the chosen date is stored only through setFieldValue.
     */
    private fun createDateField(question: FormQuestion): View {
        val containerView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        containerView.addView(TextView(context).apply {
            text = question.label + if (question.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        // Date, time, geopoint, signature and barcode fields only raise an action. The screen
        // hands the value it gets back through setFieldValue.
        containerView.addView(MaterialButton(context).apply {
            text = "Sélectionner une date"
            setOnClickListener {
                onActionRequested?.invoke(question.id, "pick_date")
            }
        })
        return containerView
    }

    /**
     * Same layout as the date field, raising "pick_time" instead.
     */
    private fun createTimeField(question: FormQuestion): View {
        val containerView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        containerView.addView(TextView(context).apply {
            text = question.label + if (question.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        containerView.addView(MaterialButton(context).apply {
            text = "Sélectionner l'heure"
            setOnClickListener {
                onActionRequested?.invoke(question.id, "pick_time")
            }
        })
        return containerView
    }

    private fun createDateTimeField(question: FormQuestion): View {
        return createDateField(question)
    }

    /**
     * The position label is tagged "<id>_display" so it can be found with findViewWithTag; nothing
     * here changes its text.
     */
    private fun createGeopointField(question: FormQuestion): View {
        val containerView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        containerView.addView(TextView(context).apply {
            text = question.label + if (question.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        val locationText = TextView(context).apply {
            text = "Aucune position"
            tag = question.id + "_display"
        }
        containerView.addView(MaterialButton(context).apply {
            text = "📍 Obtenir position"
            setOnClickListener {
                onActionRequested?.invoke(question.id, "get_location")
            }
        })
        containerView.addView(locationText)
        return containerView
    }

    /**
     * Label plus a button that raises "open_signature"; no value is stored until setFieldValue is
     * called.
     */
    private fun createSignatureField(question: FormQuestion): View {
        val containerView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        containerView.addView(TextView(context).apply {
            text = question.label + if (question.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        containerView.addView(MaterialButton(context).apply {
            text = "✍️ Signer"
            setOnClickListener {
                onActionRequested?.invoke(question.id, "open_signature")
            }
        })
        return containerView
    }

    /**
     * Label plus a button that raises "scan_barcode"; the scanned code comes back through
     * setFieldValue.
     */
    private fun createBarcodeField(question: FormQuestion): View {
        val containerView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        containerView.addView(TextView(context).apply {
            text = question.label + if (question.isRequired) " *" else ""
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
        })
        containerView.addView(MaterialButton(context).apply {
            text = "📷 Scanner code-barres"
            setOnClickListener {
                onActionRequested?.invoke(question.id, "scan_barcode")
            }
        })
        return containerView
    }

    /**
     * A section is a header with no input, but its conditions also hide every question up to the
     * next section, through findParentSection.
     */
    private fun createSectionField(question: FormQuestion): View {
        return TextView(context).apply {
            text = question.label
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 32, 0, 16)
            setTextColor(androidx.core.content.ContextCompat.getColor(context, com.ralrivo.karabayani.R.color.primary))
        }
    }

    /**
     * A plain text block with no input and no stored value.
     */
    private fun createNoteField(question: FormQuestion): View {
        return TextView(context).apply {
            text = question.label
            textSize = 14f
            setPadding(16, 8, 16, 8)
        }
    }

    /**
     * Shows the label and the raw type in red so unsupported questions stay visible in the form.
     */
    private fun createUnsupportedField(question: FormQuestion): View {
        return TextView(context).apply {
            text = "${question.label} (Type non supporté: ${question.type})"
            setTextColor(androidx.core.content.ContextCompat.getColor(context, android.R.color.holo_red_dark))
        }
    }

    /**
     * Only two levels count: the question's own conditions and those of its nearest preceding
     * section. A section's own visibility depends only on its own conditions.
     */
    private fun shouldShowQuestion(question: FormQuestion): Boolean {
        // Check 1 : Vérification des propres conditions de la question
        if (!question.conditions.isNullOrEmpty()) {
            if (!evaluateQuestionConditions(question)) {
                Log.d(TAG, "❌ ${question.id} masqué par ses propres conditions")
                return false
            }
        }

        // Check 2 : Vérification des conditions de la section parente
        val parentSection = findParentSection(question)
        if (parentSection != null && !parentSection.conditions.isNullOrEmpty()) {
            if (!evaluateQuestionConditions(parentSection)) {
                Log.d(TAG, "❌ ${question.id} masqué par la section parente ${parentSection.id}")
                return false
            }
        }

        return true
    }

    /**
     * Questions before the first section, and the first question, have no parent section.
     */
    private fun findParentSection(question: FormQuestion): FormQuestion? {
        // Si la question elle-même est une section, pas de parent
        if (question.type.lowercase() == "section") return null

        // indexOf relies on FormQuestion equality to locate the question in the sorted list.
        val questionIndex = questions.indexOf(question)
        if (questionIndex <= 0) return null

        // Parcourir les questions précédentes pour trouver la dernière section
        for (i in (questionIndex - 1) downTo 0) {
            val potentialSection = questions[i]
            if (potentialSection.type.lowercase() == "section") {
                return potentialSection
            }
        }
        return null
    }

    private fun evaluateQuestionConditions(question: FormQuestion): Boolean {
        val conds = question.conditions ?: return true
        if (conds.isEmpty()) return true

        // Only the exact string "AND" uses all; any other value, including "and" or "OR", uses
        // any. Example: with OR, a = "Non" failing equals "Oui" and b = 7 passing greater_than 5
        // gives true.
        val logic = question.conditionLogic ?: "AND"
        return if (logic == "AND") {
            conds.all { cond -> evaluateCondition(cond) }
        } else {
            conds.any { evaluateCondition(it) }
        }
    }

    private fun evaluateCondition(condition: QuestionCondition): Boolean {
        // Every stored value is compared as its string form. A missing or null field becomes "", a
        // Double becomes "42.0", and a select_multiple list becomes "[A, B]". So "contains"
        // matches substrings of that bracketed text, and an empty list becomes "".
        val rawValue = condition.field?.let { formData[it] }
        val fieldValue = if (rawValue is List<*> && rawValue.isEmpty()) "" else rawValue?.toString() ?: ""
        // A missing operator means equals and a missing value means "", so a bare condition on a
        // field passes only while that field is empty.
        val operator = condition.operator ?: "equals"
        val value = condition.value ?: ""

        // equals is case-sensitive while contains ignores case. For greater_than and less_than,
        // non-numeric text counts as 0.0: "" less_than "5" is 0.0 < 5.0, true. Unknown operators
        // always pass.
        return when (operator) {
            "equals" -> fieldValue == value
            "not_equals" -> fieldValue != value
            "contains" -> fieldValue.contains(value, ignoreCase = true)
            "is_empty" -> fieldValue.isBlank()
            "is_not_empty" -> fieldValue.isNotBlank()
            "greater_than" -> (fieldValue.toDoubleOrNull() ?: 0.0) > (value.toDoubleOrNull() ?: 0.0)
            "less_than" -> (fieldValue.toDoubleOrNull() ?: 0.0) < (value.toDoubleOrNull() ?: 0.0)
            // Vérifier si tous les champs obligatoires d'une section sont remplis
            "section_all_required_filled" -> checkSectionComplete(condition.field ?: "")
            else -> true
        }
    }

    /**
     * Section membership is positional. It covers the questions after sectionId up to the next
     * "section" or the end of the sorted list. An unknown id counts as complete. Visibility is not
     * considered, so a hidden required question still blocks completion. A number or a non-empty
     * list counts as filled.
     */
    private fun checkSectionComplete(sectionId: String): Boolean {
        // An id not in the list leaves the section counted as complete.
        val sectionIndex = questions.indexOfFirst { it.id == sectionId }
        if (sectionIndex < 0) return true

        // Example: [S1, q1, q2, S2, q3] with S1 at index 0. The sublist is [q1, q2, S2, q3], S2 is
        // at 2, so the end is 0 + 1 + 2 = 3 and q1, q2 are checked. For the last section the
        // search gives -1 and the end is questions.size.
        val nextSectionIndex = questions.subList(sectionIndex + 1, questions.size)
            .indexOfFirst { it.type.lowercase() == "section" }
            .let { if (it < 0) questions.size else sectionIndex + 1 + it }

        // Vérifier que tous les champs obligatoires de cette section sont remplis
        for (i in (sectionIndex + 1) until nextSectionIndex) {
            val q = questions[i]
            if (q.isRequired) {
                val value = formData[q.id]
                if (value == null || (value is String && value.isBlank()) || (value is List<*> && value.isEmpty())) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Every rendered question has an entry in fieldViews, including those hidden at first render.
     */
    private fun evaluateAllConditions() {
        // Built-in fields change formData without the advanced renderers' callback, so the
        // calculated fields are refreshed here too.
        advancedRenderers.recalculateAll(questions)
        // Each change re-checks every question, and findParentSection scans backwards for each
        // one, so work grows with the square of the question count per keystroke.
        questions.forEach { question ->
            val view = fieldViews[question.id]
            val visible = shouldShowQuestion(question)

            // Questions without a view, such as "hidden" ones, have no entry and are skipped by
            // the safe call.
            view?.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * The height 24 is in raw pixels, not density-independent units.
     */
    private fun addSpacing() {
        container.addView(View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                24
            )
        })
    }

    /**
     * Appends to whatever the container already holds; it never clears it.
     */
    private fun showError(message: String) {
        container.addView(TextView(context).apply {
            text = "⚠️ $message"
            setTextColor(androidx.core.content.ContextCompat.getColor(context, android.R.color.holo_red_dark))
            setPadding(16, 16, 16, 16)
        })
    }

    /**
     * Récupérer les données du formulaire
     */
    fun getFormData(): Map<String, Any?> = formData.toMap()

    /**
     * Valeur donnée par l'écran (date, heure, position, signature, code-barres, réponse restaurée) :
     * les conditions la lisent comme une saisie.
     */
    fun setFieldValue(questionId: String, value: Any?) {
        // Only the map changes: the field's widget is not updated and onFieldChanged is not
        // called. Requires a prior successful renderForm.
        formData[questionId] = value
        evaluateAllConditions()
    }

    /**
     * Questions shown under the current answers, in position order.
     */
    fun getVisibleQuestions(): List<FormQuestion> = questions.filter { shouldShowQuestion(it) }

    /**
     * Valider les champs obligatoires visibles
     */
    fun validate(): Pair<Boolean, List<String>> {
        // Errors follow the sorted question order and name each question by its label.
        val errors = mutableListOf<String>()
        questions.forEach { question ->
            if (!shouldShowQuestion(question)) return@forEach

            if (question.isRequired) {
                val value = formData[question.id]
                // A number passes as long as its string form is not blank; an emptied list does
                // not. Questions hidden by their own or their section's conditions are skipped.
                if (value == null || value.toString().isBlank() || (value is List<*> && value.isEmpty())) {
                    errors.add("${question.label} est requis")
                }
            }
        }
        // A form with no questions, or with no visible required ones, validates as true with an
        // empty list.
        return Pair(errors.isEmpty(), errors)
    }

    /**
     * TAG labels every log line this class writes.
     */
    companion object {
        private const val TAG = "UnifiedFormRenderer"
    }
}
