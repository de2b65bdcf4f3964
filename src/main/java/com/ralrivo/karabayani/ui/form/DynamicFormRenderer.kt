/*
 * Builds an Android form at runtime from a JSON description: renderForm parses it with Gson into a
 * FormStructure, clears the target container and the two maps, then turns each field into a view
 * through a per-type factory. Each input widget writes its current value into formData, reports it
 * through onFieldChanged and calls updateDependentFields, which shows or hides the views of fields
 * whose dependsOn names the changed id. setFieldValue pushes a value the other way, into both
 * formData and the widget, and validate reads formData back to check required, email and phone
 * fields. Photo, location, signature and barcode fields only emit "<id>_action" events through the
 * same callback and store nothing themselves.
 */
package com.ralrivo.karabayani.ui.form

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.DependencyOperator
import com.ralrivo.karabayani.data.models.FieldDependency
import com.ralrivo.karabayani.data.models.FieldType
import com.ralrivo.karabayani.data.models.FormField
import com.ralrivo.karabayani.data.models.FormStructure

/**
 * The callback receives both value changes (field id, new value) and action requests keyed by the
 * field id plus "_action"; the date and time pickers can only appear when the context is a
 * FragmentActivity.
 */
class DynamicFormRenderer(
    private val context: Context,
    private val container: ViewGroup,
    private val onFieldChanged: ((String, Any?) -> Unit)? = null
) {

    /**
     * Set by each parse in renderForm and read again by updateDependentFields, setFieldValue and
     * validate; while it is null those methods return early, and validate reports Valid.
     */
    private var formStructure: FormStructure? = null
    private val gson = Gson()
    /**
     * Maps a field id to the outermost view built for it, the one added to container. HIDDEN
     * fields and the "_date"/"_time" parts of a DATETIME field get no entry, so lookups for them
     * return null.
     */
    private val fieldViews = mutableMapOf<String, View>()
    /**
     * Current value per id: a String for text, date and time inputs, a Double or null for NUMBER,
     * the chosen option value for SELECT and RADIO, a List snapshot for CHECKBOX, or whatever raw
     * value setFieldValue or a default supplied. A DATETIME field keeps its parts under
     * "<id>_date" and "<id>_time".
     */
    private val formData = mutableMapOf<String, Any?>()

    /**
     * Rend le formulaire à partir d'une structure JSON
     */
    fun renderForm(jsonStructure: String?): Boolean {
        // Null, empty or whitespace-only input stops here before anything is cleared, so views
        // from an earlier render stay in container and the error message is added after them.
        if (jsonStructure.isNullOrBlank()) {
            showError("Structure de formulaire vide")
            return false
        }

        return try {
            // If Gson throws, the assignment never happens and formStructure, both maps and the
            // container keep their earlier state. A JSON literal null parses to null, which the
            // next line turns into a false result without any error view.
            formStructure = gson.fromJson(jsonStructure, FormStructure::class.java)
            val structure = formStructure ?: return false

            // Clearing happens only after a successful parse, so the new form starts with no
            // leftover views, view entries or values; the fields rendered below rebuild all three.
            container.removeAllViews()
            fieldViews.clear()
            formData.clear()

            // With no fields, formStructure still holds the parsed structure and the container
            // holds only the error view.
            val fields = structure.getAllFields()
            if (fields.isEmpty()) {
                showError("Aucun champ défini dans le formulaire")
                return false
            }

            // Fields render in list order, which is also display order. A field whose dependsOn
            // names a field rendered later is first evaluated before that field has stored
            // anything, so the dependency reads as "" until that field changes and
            // updateDependentFields re-runs the check.
            for (field in fields) {
                renderField(field)
            }
            true
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "Erreur parsing JSON: ${e.message}")
            showError("Format de formulaire invalide")
            false
        } catch (e: Exception) {
            Log.e(TAG, "Erreur rendu formulaire: ${e.message}")
            showError("Erreur lors du chargement du formulaire")
            false
        }
    }

    /**
     * Rend un champ unique
     */
    private fun renderField(field: FormField) {
        // The when has no else branch, so each FieldType constant needs its own case here and a
        // new constant will not compile until one is added. Only HIDDEN yields null.
        val fieldView = when (field.type) {
            FieldType.TEXT, FieldType.EMAIL, FieldType.PHONE -> createTextField(field)
            FieldType.NUMBER -> createNumberField(field)
            FieldType.TEXTAREA -> createTextAreaField(field)
            FieldType.DATE -> createDateField(field)
            FieldType.TIME -> createTimeField(field)
            FieldType.DATETIME -> createDateTimeField(field)
            FieldType.SELECT -> createSelectField(field)
            FieldType.RADIO -> createRadioField(field)
            FieldType.CHECKBOX -> createCheckboxField(field)
            FieldType.PHOTO -> createPhotoField(field)
            FieldType.LOCATION -> createLocationField(field)
            FieldType.SECTION -> createSectionField(field)
            FieldType.SIGNATURE -> createSignatureField(field)
            FieldType.BARCODE -> createBarcodeField(field)
            FieldType.HIDDEN -> createHiddenField(field)
        }

        // A null view (HIDDEN) skips registration, the default value and the visibility rule;
        // createHiddenField has already stored its default itself.
        if (fieldView != null) {
            fieldViews[field.id] = fieldView
            container.addView(fieldView)

            // Appliquer la valeur par défaut
            field.defaultValue?.let {
                // The view is registered first because setFieldValue returns right after storing
                // the value when fieldViews has no entry. For text, number, radio and checkbox
                // fields the widget's own listener also runs, so the default reaches
                // onFieldChanged and re-evaluates dependents.
                setFieldValue(field.id, it)
            }

            // Gérer la visibilité conditionnelle
            field.dependsOn?.let {
                // Evaluated once against formData as it stands after this field's own default;
                // later changes to the field it depends on re-run the check through
                // updateDependentFields.
                updateFieldVisibility(field, it)
            }
        }
    }

    // ==================== CRÉATION DES CHAMPS ====================

    private fun createTextField(field: FormField): View {
        val inputLayout = TextInputLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The label becomes the floating hint of the outlined layout with " *" appended when
            // required; the other factories, except the section header, repeat this
            // label-plus-star rule.
            hint = field.label + if (field.required) " *" else ""
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(12f, 12f, 12f, 12f)

            // Ajouter le texte d'aide si présent
            field.hint?.let { helperText = it }

            // Style
            setPadding(0, 16, 0, 8)
        }

        val editText = TextInputEditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // EMAIL and PHONE only change the soft keyboard here; their format is checked later in
            // validate.
            inputType = when (field.type) {
                FieldType.EMAIL -> android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                FieldType.PHONE -> android.text.InputType.TYPE_CLASS_PHONE
                else -> android.text.InputType.TYPE_CLASS_TEXT
            }

            // The placeholder goes on the inner EditText while the field label stays on the
            // layout.
            field.placeholder?.let { hint = it }
            // Assigning filters replaces any existing input filters with a single length cap; with
            // maxLength 10, typed or pasted text beyond 10 characters is cut to the first 10.
            field.maxLength?.let { filters = arrayOf(android.text.InputFilter.LengthFilter(it)) }

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // formData is written before the callback and the dependency pass so both see
                    // the new text. Clearing the box stores "" rather than null, and validate
                    // treats both as missing for a required field.
                    formData[field.id] = s?.toString()
                    onFieldChanged?.invoke(field.id, s?.toString())
                    updateDependentFields(field.id)
                }
            })
        }

        inputLayout.addView(editText)
        return inputLayout
    }

    /**
     * Same layout as the text field, but its listener stores a parsed Double instead of the text,
     * and it applies no placeholder or length limit.
     */
    private fun createNumberField(field: FormField): View {
        val inputLayout = TextInputLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hint = field.label + if (field.required) " *" else ""
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(12f, 12f, 12f, 12f)
            field.hint?.let { helperText = it }
            setPadding(0, 16, 0, 8)
        }

        val editText = TextInputEditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Without TYPE_NUMBER_FLAG_SIGNED, the keyboard's key listener accepts digits and a
            // decimal point only.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                    android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Empty or non-numeric text stores null. "12.5" gives 12.5, but "12,5" gives
                    // null.
                    val value = s?.toString()?.toDoubleOrNull()
                    formData[field.id] = value
                    onFieldChanged?.invoke(field.id, value)
                    // Dependents are updated before the range check, so visibility follows the new
                    // value even when it is out of range.
                    updateDependentFields(field.id)

                    // Validation min/max
                    field.min?.let { min ->
                        if (value != null && value < min) {
                            // Worked case with min 0 and max 10: -3 sets the minimum error here
                            // and the max block leaves it, since that block clears only when min
                            // is null; 12 clears the error here and then gets the maximum error; 5
                            // or null ends with no error.
                            inputLayout.error = "Minimum: $min"
                        } else {
                            inputLayout.error = null
                        }
                    }
                    field.max?.let { max ->
                        if (value != null && value > max) {
                            inputLayout.error = "Maximum: $max"
                        } else if (field.min == null) {
                            // Sans minimum, personne d'autre n'efface l'erreur du maximum
                            inputLayout.error = null
                        }
                    }
                }
            })
        }

        inputLayout.addView(editText)
        return inputLayout
    }

    private fun createTextAreaField(field: FormField): View {
        val inputLayout = TextInputLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hint = field.label + if (field.required) " *" else ""
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(12f, 12f, 12f, 12f)
            setPadding(0, 16, 0, 8)
        }

        val editText = TextInputEditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Shows between 3 and 6 lines before scrolling; values are stored exactly like a
            // single-line text field, but no helper text, placeholder or length limit is applied.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 6

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    formData[field.id] = s?.toString()
                    onFieldChanged?.invoke(field.id, s?.toString())
                    updateDependentFields(field.id)
                }
            })
        }

        inputLayout.addView(editText)
        return inputLayout
    }

    /**
     * The EditText takes no keyboard input: it is not focusable, and both a tap on it and a tap on
     * the end icon open the date picker, which with setFieldValue is the only writer of the value.
     */
    private fun createDateField(field: FormField): View {
        val inputLayout = TextInputLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hint = field.label + if (field.required) " *" else ""
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(12f, 12f, 12f, 12f)
            setEndIconDrawable(R.drawable.ic_forms)
            endIconMode = TextInputLayout.END_ICON_CUSTOM
            setPadding(0, 16, 0, 8)
        }

        val editText = TextInputEditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isFocusable = false
            isClickable = true

            setOnClickListener {
                showDatePicker(field, this)
            }
        }

        inputLayout.setEndIconOnClickListener {
            showDatePicker(field, editText)
        }

        inputLayout.addView(editText)
        return inputLayout
    }

    /**
     * A new picker is built on each open and starts on today's date, not on the value already in
     * the field.
     */
    private fun showDatePicker(field: FormField, editText: TextInputEditText) {
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Sélectionner une date")
            .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
            .build()

        // The EditText has no TextWatcher, so this handler is what stores the dd/MM/yyyy string,
        // notifies the callback and re-evaluates dependents after writing it into the box.
        datePicker.addOnPositiveButtonClickListener { selection ->
            val dateFormat = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.getDefault())
            // The selection is UTC midnight of the picked day, so it is formatted in UTC.
            dateFormat.timeZone = java.util.TimeZone.getTimeZone("UTC")
            val dateStr = dateFormat.format(java.util.Date(selection))
            editText.setText(dateStr)
            formData[field.id] = dateStr
            onFieldChanged?.invoke(field.id, dateStr)
            updateDependentFields(field.id)
        }

        (context as? FragmentActivity)?.let {
            // With a context that is not a FragmentActivity the picker is never shown and nothing
            // is reported.
            datePicker.show(it.supportFragmentManager, "datePicker")
        }
    }

    /**
     * Unlike the date field there is no end icon, so only a tap on the EditText opens the picker.
     */
    private fun createTimeField(field: FormField): View {
        val inputLayout = TextInputLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            hint = field.label + if (field.required) " *" else ""
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(12f, 12f, 12f, 12f)
            setPadding(0, 16, 0, 8)
        }

        val editText = TextInputEditText(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            isFocusable = false
            isClickable = true

            setOnClickListener {
                showTimePicker(field, this)
            }
        }

        inputLayout.addView(editText)
        return inputLayout
    }

    /**
     * Each open starts at 12:00 on a 24-hour clock rather than at the value already in the field.
     */
    private fun showTimePicker(field: FormField, editText: TextInputEditText) {
        val timePicker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(12)
            .setMinute(0)
            .setTitleText("Sélectionner l'heure")
            .build()

        timePicker.addOnPositiveButtonClickListener {
            // Hour and minute are zero-padded to two digits: hour 9 and minute 5 give "09:05",
            // stored as a String like the date.
            val timeStr = String.format(java.util.Locale.getDefault(), "%02d:%02d", timePicker.hour, timePicker.minute)
            editText.setText(timeStr)
            formData[field.id] = timeStr
            onFieldChanged?.invoke(field.id, timeStr)
            updateDependentFields(field.id)
        }

        (context as? FragmentActivity)?.let {
            timePicker.show(it.supportFragmentManager, "timePicker")
        }
    }

    /**
     * Builds two half-width sub-fields side by side with the standalone DATE and TIME factories,
     * under ids "<id>_date" and "<id>_time". Their values go to formData under those suffixed ids
     * and their changes call updateDependentFields with them, so a dependency reacts to edits here
     * only if it names one of the suffixed ids.
     */
    private fun createDateTimeField(field: FormField): View {
        // This local container shadows the renderer's container property inside the method, as in
        // the other group factories; renderField adds the returned view to the outer one.
        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(0, 16, 0, 8)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            setPadding(0, 0, 0, 8)
        }
        container.addView(label)

        val dateTimeLayout = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
        }

        // Champ Date
        val dateField = field.copy(
            id = "${field.id}_date",
            label = "Date",
            required = false
        )
        // The copies have required set to false so their hints show no star; the required rule for
        // the pair is applied in validate using both suffixed keys.
        val dateView = createDateField(dateField)
        // Width 0 with weight 1 gives each part half of the row, replacing the MATCH_PARENT params
        // set by the date and time factories.
        dateView.layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        dateTimeLayout.addView(dateView)

        // Champ Heure
        val timeField = field.copy(
            id = "${field.id}_time",
            label = "Heure",
            required = false
        )
        val timeView = createTimeField(timeField)
        timeView.layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        )
        dateTimeLayout.addView(timeView)

        container.addView(dateTimeLayout)
        return container
    }

    private fun createSelectField(field: FormField): View {
        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(0, 16, 0, 8)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
            setPadding(0, 0, 0, 8)
        }
        container.addView(label)

        val spinner = Spinner(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            background = ContextCompat.getDrawable(context, R.drawable.bg_spinner)
            setPadding(16, 16, 16, 16)
        }

        // The spinner lists a fixed placeholder first and then each option label in order, so
        // spinner position p maps to options[p - 1].
        val options = mutableListOf("-- Sélectionner --")
        field.options?.forEach { options.add(it.label) }

        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, options)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Worked case with options A and B: position 2 stores B's value and position 0,
                // the placeholder, stores null; both cases notify and re-evaluate dependents.
                if (position > 0) {
                    // getOrNull keeps an out-of-range position from throwing; the stored value is
                    // then null.
                    val selectedOption = field.options?.getOrNull(position - 1)
                    formData[field.id] = selectedOption?.value
                    onFieldChanged?.invoke(field.id, selectedOption?.value)
                    updateDependentFields(field.id)
                } else {
                    formData[field.id] = null
                    onFieldChanged?.invoke(field.id, null)
                    updateDependentFields(field.id)
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {
                // Unlike the placeholder branch, this clears the value without notifying the
                // callback or re-evaluating dependents.
                formData[field.id] = null
            }
        }

        container.addView(spinner)
        return container
    }

    /**
     * Options become radio buttons in a RadioGroup, each carrying its option value as tag; the
     * group's listener turns the checked button back into that value.
     */
    private fun createRadioField(field: FormField): View {
        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(0, 16, 0, 8)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
            setPadding(0, 0, 0, 8)
        }
        container.addView(label)

        val radioGroup = android.widget.RadioGroup(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        field.options?.forEach { option ->
            val radioButton = com.google.android.material.radiobutton.MaterialRadioButton(context).apply {
                // RadioGroup tracks and reports the checked button by view id, which the listener
                // below resolves with findViewById, so each button needs its own id.
                id = View.generateViewId()
                text = option.label
                tag = option.value

                // isChecked is set before the group listener exists, so a preselected radio option
                // is written to formData here.
                if (option.selected == true) {
                    isChecked = true
                    formData[field.id] = option.value
                }

                radioGroup.addView(this)
            }
        }

        // Attached after all buttons exist, so only later user taps or checks made by
        // setFieldValue reach it.
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            val selectedButton = group.findViewById<RadioButton>(checkedId)
            // The as? cast turns a non-String tag, or a missing button such as after the group is
            // cleared, into null.
            val selectedValue = selectedButton?.tag as? String
            formData[field.id] = selectedValue
            onFieldChanged?.invoke(field.id, selectedValue)
            updateDependentFields(field.id)
        }

        container.addView(radioGroup)
        return container
    }

    /**
     * Each option becomes a checkbox added directly under the label; all of them share the
     * selectedValues list, and each toggle stores a fresh copy of it.
     */
    private fun createCheckboxField(field: FormField): View {
        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(0, 16, 0, 8)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
            setPadding(0, 0, 0, 8)
        }
        container.addView(label)

        // Only this field's checkbox listeners touch this list; formData receives toList() copies,
        // so later toggles do not alter a list already handed out.
        val selectedValues = mutableListOf<Any?>()

        field.options?.forEach { option ->
            val checkbox = com.google.android.material.checkbox.MaterialCheckBox(context).apply {
                text = option.label
                tag = option.value

                // Preselected boxes are checked before their listener is attached, so they are
                // added to selectedValues directly and no callback fires.
                if (option.selected == true) {
                    isChecked = true
                    selectedValues.add(option.value)
                }

                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        selectedValues.add(option.value)
                    } else {
                        // remove drops the first equal value only: toggling A on and then B on
                        // gives [A, B], and toggling A off then gives [B].
                        selectedValues.remove(option.value)
                    }
                    formData[field.id] = selectedValues.toList()
                    onFieldChanged?.invoke(field.id, selectedValues.toList())
                    updateDependentFields(field.id)
                }

                container.addView(this)
            }
        }

        // Stores the initial selection even when empty; validate treats an empty list as missing
        // for a required field, and updateFieldVisibility reads it as "".
        formData[field.id] = selectedValues.toList()
        return container
    }

    /**
     * The photo card stores no value: its buttons only send "<id>_action" with "camera" or
     * "gallery" through onFieldChanged, and the preview starts hidden.
     */
    private fun createPhotoField(field: FormField): View {
        val card = com.google.android.material.card.MaterialCardView(context).apply {
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 16, 0, 8)
            layoutParams = params
            radius = 12f
            cardElevation = 2f
        }

        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
            setPadding(0, 0, 0, 12)
        }
        container.addView(label)

        // Zone de prévisualisation
        val imagePreview = ImageView(context).apply {
            // The preview has a fixed height of 300 pixels.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                300
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
            visibility = View.GONE
            // Tags built from the field id ("<id>_preview", "<id>_camera", "<id>_gallery") give
            // these inner views per-field string keys.
            tag = "${field.id}_preview"
        }
        container.addView(imagePreview)

        // Boutons d'action
        val buttonContainer = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val btnCamera = com.google.android.material.button.MaterialButton(context).apply {
            text = "📷 Caméra"
            tag = "${field.id}_camera"
            setOnClickListener {
                onFieldChanged?.invoke("${field.id}_action", "camera")
            }
            // Each button adds itself to the row inside apply, so the camera button sits to the
            // left of the gallery button.
            buttonContainer.addView(this)
        }

        val btnGallery = com.google.android.material.button.MaterialButton(context).apply {
            text = "🖼️ Galerie"
            tag = "${field.id}_gallery"
            setOnClickListener {
                onFieldChanged?.invoke("${field.id}_action", "gallery")
            }
            buttonContainer.addView(this)
        }

        container.addView(buttonContainer)
        card.addView(container)
        return card
    }

    /**
     * Shows a status text tagged "<id>_coords" and a capture button whose tap sends
     * "capture_location" as "<id>_action"; nothing here writes formData or changes the status
     * text.
     */
    private fun createLocationField(field: FormField): View {
        val card = com.google.android.material.card.MaterialCardView(context).apply {
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 16, 0, 8)
            layoutParams = params
            radius = 12f
            cardElevation = 2f
        }

        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
        }
        container.addView(label)

        val coordsText = TextView(context).apply {
            text = "Position non capturée"
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            textSize = 12f
            tag = "${field.id}_coords"
            setPadding(0, 8, 0, 8)
        }
        container.addView(coordsText)

        val btnCapture = com.google.android.material.button.MaterialButton(context).apply {
            text = "📍 Capturer la position"
            tag = "${field.id}_capture"
            setOnClickListener {
                onFieldChanged?.invoke("${field.id}_action", "capture_location")
            }
        }
        container.addView(btnCapture)

        card.addView(container)
        return card
    }

    /**
     * A section is a heading with an optional description and a divider; it holds no value, yet it
     * is registered in fieldViews, so dependsOn can still show or hide it.
     */
    private fun createSectionField(field: FormField): View {
        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(0, 24, 0, 8)
        }

        val title = TextView(context).apply {
            text = field.label
            setTextColor(ContextCompat.getColor(context, R.color.primary))
            textSize = 18f
            setTypeface(null, android.graphics.Typeface.BOLD)
        }
        container.addView(title)

        field.hint?.let { desc ->
            val description = TextView(context).apply {
                text = desc
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                textSize = 14f
                setPadding(0, 4, 0, 0)
            }
            container.addView(description)
        }

        // The divider is a 2-pixel-high View filled with the divider color.
        val divider = View(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                2
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
        }
        container.addView(divider)

        return container
    }

    /**
     * The signature area is a plain 200-pixel View tagged "<id>_canvas" with no drawing logic
     * here; the button only sends "sign" as "<id>_action".
     */
    private fun createSignatureField(field: FormField): View {
        val card = com.google.android.material.card.MaterialCardView(context).apply {
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 16, 0, 8)
            layoutParams = params
            radius = 12f
        }

        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
        }
        container.addView(label)

        val signatureArea = View(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                200
            )
            setBackgroundColor(ContextCompat.getColor(context, R.color.background))
            tag = "${field.id}_canvas"
        }
        container.addView(signatureArea)

        val btnSign = com.google.android.material.button.MaterialButton(context).apply {
            text = "✍️ Signer"
            setOnClickListener {
                onFieldChanged?.invoke("${field.id}_action", "sign")
            }
        }
        container.addView(btnSign)

        card.addView(container)
        return card
    }

    /**
     * Same card pattern as location: a status text tagged "<id>_value" and a scan button that
     * sends "scan_barcode" as "<id>_action".
     */
    private fun createBarcodeField(field: FormField): View {
        val card = com.google.android.material.card.MaterialCardView(context).apply {
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(0, 16, 0, 8)
            layoutParams = params
            radius = 12f
        }

        val container = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }

        val label = TextView(context).apply {
            text = field.label + if (field.required) " *" else ""
            setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            textSize = 14f
        }
        container.addView(label)

        val valueText = TextView(context).apply {
            text = "Aucun code scanné"
            setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
            textSize = 12f
            tag = "${field.id}_value"
            setPadding(0, 8, 0, 8)
        }
        container.addView(valueText)

        val btnScan = com.google.android.material.button.MaterialButton(context).apply {
            text = "📱 Scanner"
            setOnClickListener {
                onFieldChanged?.invoke("${field.id}_action", "scan_barcode")
            }
        }
        container.addView(btnScan)

        card.addView(container)
        return card
    }

    private fun createHiddenField(field: FormField): View? {
        // Champ caché - pas de vue mais valeur stockée
        field.defaultValue?.let { formData[field.id] = it }
        // Returning null makes renderField register no view, so this field cannot be hidden,
        // setFieldValue only stores its value, and validate still checks it.
        return null
    }

    // ==================== LOGIQUE CONDITIONNELLE ====================

    private fun updateDependentFields(changedFieldId: String) {
        // Scans the whole field list on each change, re-evaluating only fields whose dependency
        // names changedFieldId directly; hiding a field neither clears its stored value nor
        // re-checks fields that depend on it.
        val structure = formStructure ?: return
        val allFields = structure.getAllFields() ?: return

        for (field in allFields) {
            val dependency = field.dependsOn
            if (dependency != null && dependency.fieldId == changedFieldId) {
                updateFieldVisibility(field, dependency)
            }
        }
    }

    /**
     * Visibility comes from this single dependency and is applied to the field's registered view;
     * a field without a view is left untouched.
     */
    private fun updateFieldVisibility(field: FormField, dependency: FieldDependency) {
        // A missing value or an empty checkbox list reads as "", so EMPTY is true and NOT_EMPTY
        // false. Other values compare by toString(): a checkbox list ["a", "b"] becomes "[a, b]",
        // so CONTAINS "a" matches; a number 5 entered in a NUMBER field is stored as 5.0, so
        // EQUALS "5" is false.
        val rawValue = formData[dependency.fieldId]
        val dependentValue = if (rawValue is List<*> && rawValue.isEmpty()) "" else rawValue?.toString() ?: ""

        // Worked case with dependency value "yes": a stored "yes" shows the field under EQUALS and
        // hides it under NOT_EQUALS; a stored null becomes "", so EQUALS hides, NOT_EQUALS shows
        // and EMPTY shows.
        val shouldShow = when (dependency.operator) {
            DependencyOperator.EQUALS -> dependentValue == dependency.value
            DependencyOperator.NOT_EQUALS -> dependentValue != dependency.value
            // CONTAINS is a substring test on the string form, so "a" also matches a stored
            // "banana" or a checkbox list printed as "[ab]".
            DependencyOperator.CONTAINS -> dependentValue.contains(dependency.value)
            DependencyOperator.NOT_EMPTY -> dependentValue.isNotEmpty()
            DependencyOperator.EMPTY -> dependentValue.isEmpty()
        }

        // Trouver la vue correspondante et changer la visibilité
        fieldViews[field.id]?.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    // ==================== GESTION DES DONNÉES ====================

    fun setFieldValue(fieldId: String, value: Any?) {
        // formData is written first, so an id without a registered view (HIDDEN fields, DATETIME
        // parts, unknown ids) still gets its value, but the method then returns before any
        // callback fires.
        formData[fieldId] = value
        val view = fieldViews[fieldId] ?: return
        val structure = formStructure ?: return
        val allFields = structure.getAllFields() ?: return
        // An id with a view but no matching field in the structure also returns silently after the
        // store.
        val field = allFields.find { it.id == fieldId } ?: return

        // Mettre à jour la vue selon le type
        when (field.type) {
            FieldType.TEXT, FieldType.EMAIL, FieldType.PHONE, FieldType.NUMBER, FieldType.TEXTAREA -> {
                // The registered view is the TextInputLayout from the text factories. For TEXT,
                // EMAIL, PHONE and TEXTAREA, setText runs the watcher, which stores the String
                // again; for NUMBER the watcher parses it, so a value of 5 ends up stored as 5.0
                // and "abc" as null.
                val editText = (view as? TextInputLayout)?.editText
                    ?: (view as? TextInputEditText)
                editText?.setText(value?.toString() ?: "")
            }
            // Date and time EditTexts have no watcher, so the raw value stored above stays in
            // formData and is shown as given, without being reformatted.
            FieldType.DATE, FieldType.TIME, FieldType.DATETIME -> {
                val editText = (view as? TextInputLayout)?.editText
                editText?.setText(value?.toString() ?: "")
            }
            FieldType.SELECT -> {
                // Trouver le spinner dans la vue
                val spinner = findSpinnerInView(view)
                spinner?.let {
                    val adapter = it.adapter
                    // A null value matches the first row, because options.getOrNull(-1) is null
                    // too, so null selects the placeholder; a value that matches no option leaves
                    // the selection unchanged.
                    for (i in 0 until adapter.count) {
                        // Adapter items are the option labels plus the placeholder at index 0, so
                        // row i holds options[i - 1], whose value is compared.
                        if (field.options?.getOrNull(i - 1)?.value == value?.toString()) {
                            it.setSelection(i)
                            break
                        }
                    }
                }
            }
            FieldType.RADIO -> {
                val radioGroup = findRadioGroupInView(view)
                radioGroup?.let { group ->
                    for (i in 0 until group.childCount) {
                        // Only direct children of the group are scanned; a value matching no tag
                        // leaves the current check as it was.
                        val child = group.getChildAt(i) as? RadioButton
                        // Radio buttons are matched by their tag, the option value. Checking one
                        // runs the group listener, which then stores that tag.
                        if (child?.tag == value?.toString()) {
                            child?.isChecked = true
                            break
                        }
                    }
                }
            }
            FieldType.CHECKBOX -> {
                // Gérer les cases à cocher
                val values = when (value) {
                    is List<*> -> value.map { it.toString() }
                    is String -> value.split(",").map { it.trim() }
                    else -> emptyList()
                }
                (view as? ViewGroup)?.let { container ->
                    for (i in 0 until container.childCount) {
                        // The label TextView is also a child of this container; the as? cast skips
                        // it. A value that is neither a List nor a String gives an empty list,
                        // which unchecks every box.
                        val child = container.getChildAt(i) as? CheckBox
                        child?.let {
                            // Matching is on the checkbox tag, which is the option value. A
                            // String value is split on commas and trimmed, so "A, B" gives ["A",
                            // "B"]. Each isChecked change runs that checkbox's listener, which
                            // rewrites formData[fieldId] with option values and replaces the raw
                            // value stored above.
                            it.isChecked = values.contains(it.tag?.toString())
                        }
                    }
                }
            }
            else -> {
                // Pour les types non pris en charge, juste mettre à jour la donnée
                Log.d(TAG, "setFieldValue: type ${field.type} non supporté pour mise à jour visuelle")
            }
        }

        // Notifier les changements
        onFieldChanged?.invoke(fieldId, value)
    }

    /**
     * Depth-first search returning the first Spinner found, including view itself; the select
     * field's container holds a single spinner.
     */
    private fun findSpinnerInView(view: View): Spinner? {
        if (view is Spinner) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findSpinnerInView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Same depth-first search for the first RadioGroup, needed because the registered radio view
     * is the outer LinearLayout.
     */
    private fun findRadioGroupInView(view: View): RadioGroup? {
        if (view is RadioGroup) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val found = findRadioGroupInView(view.getChildAt(i))
                if (found != null) return found
            }
        }
        return null
    }

    /**
     * Returns a new map, so callers cannot change the renderer's state through it; values are
     * shared, and checkbox lists are already copies.
     */
    fun getFormData(): Map<String, Any?> = formData.toMap()

    /**
     * With no parsed structure, the form is reported as valid. Errors are listed in field order.
     * Fields hidden by a dependency are skipped.
     */
    fun validate(): ValidationResult {
        val errors = mutableListOf<String>()
        val structure = formStructure ?: return ValidationResult.Valid
        val allFields = structure.getAllFields() ?: return ValidationResult.Valid

        for (field in allFields) {
            // HIDDEN fields have no view, so the ?. lookup yields null, which is not GONE, and
            // they are still validated.
            if (fieldViews[field.id]?.visibility == View.GONE) continue
            // Vérifier les champs requis
            if (field.required) {
                // A DATETIME field stores its parts under "<id>_date" and "<id>_time".
                val value = if (field.type == FieldType.DATETIME) formData["${field.id}_date"]?.let { d -> formData["${field.id}_time"]?.let { "$d $it" } } else formData[field.id]
                // Worked cases: null, "" or "   " fail; an empty checkbox list fails through the
                // Collection test, since its string form "[]" is not blank; a NUMBER value 0.0
                // passes. For DATETIME, value is "<date> <time>" only when both parts are stored,
                // so a date without a time still fails.
                if (value == null || value.toString().isBlank() || (value is Collection<*> && value.isEmpty())) {
                    errors.add("${field.label} est requis")
                }
            }

            // Vérifier les champs email
            if (field.type == FieldType.EMAIL) {
                val value = formData[field.id]?.toString()
                if (!value.isNullOrBlank() && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    errors.add("${field.label} n'est pas une adresse email valide")
                }
            }

            // Vérifier les téléphones
            if (field.type == FieldType.PHONE) {
                val value = formData[field.id]?.toString()
                // Same rule with Patterns.PHONE, a loose pattern of digits with spaces, dashes,
                // dots, parentheses and an optional leading plus.
                if (!value.isNullOrBlank() && !Patterns.PHONE.matcher(value).matches()) {
                    errors.add("${field.label} n'est pas un numéro de téléphone valide")
                }
            }
        }

        // Messages keep field order, and each field adds at most one, because the format checks
        // run only on non-blank values, which already pass the required test.
        return if (errors.isEmpty()) ValidationResult.Valid else ValidationResult.Invalid(errors)
    }

    /**
     * Callers can match exhaustively on the two cases with when; Invalid carries the messages
     * built in validate.
     */
    sealed class ValidationResult {
        object Valid : ValidationResult()
        data class Invalid(val errors: List<String>) : ValidationResult()
    }

    /**
     * Adds a centered message to the outer container without removing what is already there;
     * renderForm clears the container first only once a parse has succeeded.
     */
    private fun showError(message: String) {
        val errorView = TextView(context).apply {
            text = "⚠️ $message"
            setTextColor(ContextCompat.getColor(context, R.color.error))
            textSize = 16f
            setPadding(16, 32, 16, 32)
            gravity = Gravity.CENTER
        }
        container.addView(errorView)
    }

    companion object {
        private const val TAG = "DynamicFormRenderer"
    }
}
