/*
 * Checks a form's answers against its question definitions and collects the failures. validateForm
 * looks up each question's answer by id and passes it to validateQuestion. validateQuestion first
 * applies the required and empty rules, then picks a type-specific check from the lowercased
 * question type. Each check returns a QuestionValidationResult that stops at the first rule
 * broken. validateForm turns each invalid result into a ValidationError and reports the form valid
 * only when it found no errors. The class keeps no state between calls.
 */
package com.ralrivo.karabayani.ui.form.managers

import android.util.Log
import com.ralrivo.karabayani.data.models.FormQuestion
import com.ralrivo.karabayani.data.models.QuestionOption

/**
 * Validateur de formulaire
 * Valide les réponses selon les règles définies dans le formulaire
 */
class FormValidator {

    companion object {
        private const val TAG = "FormValidator"
    }

    /**
     * Résultat de validation
     */
    data class ValidationResult(
        val isValid: Boolean,
        val errors: List<ValidationError> = emptyList(),
        val warnings: List<String> = emptyList()
    ) {
        /**
         * Derived from the list rather than stored, so it always agrees with errors; validateForm
         * sets isValid to the same condition.
         */
        val hasErrors: Boolean
            get() = errors.isNotEmpty()
        fun getFirstError(): ValidationError? = errors.firstOrNull()
    }

    /**
     * One entry per failing question, carrying the id and label so the caller can point to the
     * field.
     */
    data class ValidationError(
        val questionId: String,
        val questionLabel: String,
        val message: String
    )

    /**
     * Result for a single answer; errorMessage is only meaningful when isValid is false.
     */
    data class QuestionValidationResult(
        val isValid: Boolean,
        val errorMessage: String? = null,
        val warning: String? = null
    )

    /**
     * Valide l'ensemble du formulaire
     */
    fun validateForm(
        questions: List<FormQuestion>,
        formData: Map<String, Any>,
        strictMode: Boolean = true
    ): ValidationResult {
        /**
         * Errors keep the order of the questions list, so getFirstError returns the earliest
         * failing question in that order.
         */
        val errors = mutableListOf<ValidationError>()
        val warnings = mutableListOf<String>()

        for (question in questions) {
            // A question with no key in formData gets null, which fails only if the question is
            // required.
            val value = formData[question.id]
            val result = validateQuestion(question, value, strictMode)

            // Warnings are collected separately and do not affect isValid.
            if (!result.isValid) {
                errors.add(ValidationError(
                    questionId = question.id,
                    questionLabel = question.label,
                    message = result.errorMessage ?: "Champ invalide"
                ))
            }

            result.warning?.let { warnings.add(it) }
        }

        Log.d(TAG, "Validation: ${errors.size} erreur(s), ${warnings.size} avertissement(s)")

        return ValidationResult(
            isValid = errors.isEmpty(),
            errors = errors,
            warnings = warnings
        )
    }

    /**
     * Valide une question spécifique
     */
    fun validateQuestion(
        question: FormQuestion,
        value: Any?,
        strictMode: Boolean = true
    ): QuestionValidationResult {
        // Vérifier si le champ est requis
        if (question.required == true && isEmptyValue(value)) {
            // Runs before the type dispatch, so a required empty answer always gets this message
            // instead of a type-specific one.
            return QuestionValidationResult(
                isValid = false,
                errorMessage = "Ce champ est obligatoire"
            )
        }

        // Si le champ est vide et non requis, c'est valide
        if (isEmptyValue(value)) {
            // Optional empty answers skip every type rule, including minLength and minSelect. For
            // example, an empty list on a non-required question with minSelect 2 is accepted.
            return QuestionValidationResult(isValid = true)
        }

        // Validation selon le type de question
        return when (question.type?.lowercase()) {
            "text" -> validateText(question, value)
            "textarea" -> validateText(question, value)
            "tel", "phone" -> validatePhone(value)
            "email" -> validateEmail(value)
            "number", "integer", "decimal" -> validateNumber(question, value)
            "select_one", "radio", "select" -> validateSelect(question, value)
            "select_multiple", "checkbox" -> validateMultiSelect(question, value)
            "date" -> validateDate(value)
            "time" -> validateTime(value)
            "gps", "geopoint" -> validateGps(value)
            "photo", "image" -> validateFile(value, "image")
            "signature" -> validateSignature(value)
            "audio" -> validateFile(value, "audio")
            "file" -> validateFile(value, "file")
            else -> QuestionValidationResult(isValid = true)
        }
    }

    /**
     * Only null, blank strings, and empty lists or maps count as empty. Numbers and booleans never
     * do, so an answer of 0 or false satisfies a required question.
     */
    private fun isEmptyValue(value: Any?): Boolean {
        return when (value) {
            null -> true
            is String -> value.isBlank()
            is List<*> -> value.isEmpty()
            is Map<*, *> -> value.isEmpty()
            else -> false
        }
    }

    /**
     * Valide un champ texte
     */
    private fun validateText(question: FormQuestion, value: Any?): QuestionValidationResult {
        // Lengths are counted on the string form of the value, so a non-string answer is measured
        // by its toString output.
        val text = value?.toString() ?: ""

        // Vérifier la longueur minimale
        question.minLength?.let { minLength ->
            if (text.length < minLength) {
                return QuestionValidationResult(
                    isValid = false,
                    errorMessage = "Minimum $minLength caractères requis"
                )
            }
        }

        // Vérifier la longueur maximale
        question.maxLength?.let { maxLength ->
            if (text.length > maxLength) {
                return QuestionValidationResult(
                    isValid = false,
                    errorMessage = "Maximum $maxLength caractères autorisés"
                )
            }
        }

        // Vérifier le pattern regex
        question.pattern?.let { pattern ->
            try {
                // The pattern must match the whole text, not just a part of it, because matches()
                // is used instead of containsMatchIn.
                val regex = Regex(pattern)
                if (!regex.matches(text)) {
                    return QuestionValidationResult(
                        isValid = false,
                        errorMessage = "Format invalide"
                    )
                }
            } catch (e: Exception) {
                // A malformed pattern is logged and the answer is accepted, because execution
                // falls through to the valid result.
                Log.e(TAG, "Pattern regex invalide: $pattern", e)
            }
        }

        return QuestionValidationResult(isValid = true)
    }

    /**
     * Valide un champ numérique
     */
    private fun validateNumber(question: FormQuestion, value: Any?): QuestionValidationResult {
        val number = when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }

        if (number == null) {
            return QuestionValidationResult(
                isValid = false,
                errorMessage = "Nombre invalide"
            )
        }

        // Vérifier la valeur minimale
        question.min?.let { min ->
            if (number < min) {
                // The comparison is strict, so a value equal to min or max is accepted.
                return QuestionValidationResult(
                    isValid = false,
                    errorMessage = "Valeur minimum: $min"
                )
            }
        }

        // Vérifier la valeur maximale
        question.max?.let { max ->
            if (number > max) {
                return QuestionValidationResult(
                    isValid = false,
                    errorMessage = "Valeur maximum: $max"
                )
            }
        }

        return QuestionValidationResult(isValid = true)
    }

    /**
     * Valide un email
     */
    private fun validateEmail(value: Any?): QuestionValidationResult {
        val email = value?.toString() ?: ""
        val emailPattern = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

        return if (email.matches(emailPattern)) {
            QuestionValidationResult(isValid = true)
        } else {
            QuestionValidationResult(
                isValid = false,
                errorMessage = "Email invalide"
            )
        }
    }

    /**
     * Valide un numéro de téléphone
     */
    private fun validatePhone(value: Any?): QuestionValidationResult {
        // Whitespace and hyphens are removed first. For example, "+225 07 12 34" becomes
        // "+225071234", whose 10 characters meet the minimum of 8.
        val phone = value?.toString()?.replace("[\\s-]".toRegex(), "") ?: ""

        // Au moins 8 caractères, uniquement des chiffres ou '+'
        val isValid = phone.length >= 8 && phone.all { it.isDigit() || it == '+' }

        return if (isValid) {
            QuestionValidationResult(isValid = true)
        } else {
            QuestionValidationResult(
                isValid = false,
                errorMessage = "Numéro de téléphone invalide"
            )
        }
    }

    /**
     * Valide une date
     */
    private fun validateDate(value: Any?): QuestionValidationResult {
        val date = value?.toString() ?: ""
        // Only the shape is checked: four digits, two digits and two digits separated by hyphens.
        // The month and day are not range-checked.
        val datePattern = Regex("^\\d{4}-\\d{2}-\\d{2}$")

        return if (date.matches(datePattern)) {
            QuestionValidationResult(isValid = true)
        } else {
            QuestionValidationResult(
                isValid = false,
                errorMessage = "Format de date invalide"
            )
        }
    }

    /**
     * Valide une heure
     */
    private fun validateTime(value: Any?): QuestionValidationResult {
        val time = value?.toString() ?: ""
        // Accepts "HH:mm" or "HH:mm:ss" by shape only. "12:30" and "12:30:15" pass, and "9:30"
        // fails because it has a single-digit hour.
        val timePattern = Regex("^\\d{2}:\\d{2}(:\\d{2})?$")

        return if (time.matches(timePattern)) {
            QuestionValidationResult(isValid = true)
        } else {
            QuestionValidationResult(
                isValid = false,
                errorMessage = "Format d'heure invalide"
            )
        }
    }

    /**
     * Valide une sélection unique
     */
    private fun validateSelect(question: FormQuestion, value: Any?): QuestionValidationResult {
        val selected = value?.toString() ?: ""
        val options: List<QuestionOption> = question.options ?: emptyList()

        if (options.isNotEmpty()) {
            // An option without a value is matched by its label. The answer is compared as a
            // string, so it must equal that text exactly.
            val validValues = options.map { it.value ?: it.label }
            // If the question has no options, any non-empty answer is accepted.
            if (selected !in validValues) {
                return QuestionValidationResult(
                    isValid = false,
                    errorMessage = "Option invalide"
                )
            }
        }

        return QuestionValidationResult(isValid = true)
    }

    /**
     * Valide une sélection multiple
     */
    private fun validateMultiSelect(question: FormQuestion, value: Any?): QuestionValidationResult {
        // Non-string list items are dropped before counting, so a list of [1, "a"] counts as one
        // selection. A single non-blank string counts as one selection.
        val selectedList = when (value) {
            is List<*> -> value.filterIsInstance<String>()
            is String -> if (value.isNotBlank()) listOf(value) else emptyList()
            else -> emptyList()
        }

        // Vérifier le nombre minimum de sélections
        question.minSelect?.let { min ->
            if (selectedList.size < min) {
                return QuestionValidationResult(
                    isValid = false,
                    errorMessage = "Sélectionnez au moins $min option(s)"
                )
            }
        }

        // Vérifier le nombre maximum de sélections
        question.maxSelect?.let { max ->
            if (selectedList.size > max) {
                return QuestionValidationResult(
                    isValid = false,
                    errorMessage = "Maximum $max option(s) autorisée(s)"
                )
            }
        }

        return QuestionValidationResult(isValid = true)
    }

    /**
     * Valide les coordonnées GPS
     */
    private fun validateGps(value: Any?): QuestionValidationResult {
        return when (value) {
            is Map<*, *> -> {
                // The safe cast only accepts Double. A latitude stored as Int or Float becomes
                // null here, and the position is rejected.
                val lat = value["latitude"] as? Double
                val lng = value["longitude"] as? Double

                if (lat != null && lng != null) {
                    QuestionValidationResult(isValid = true)
                } else {
                    QuestionValidationResult(
                        isValid = false,
                        errorMessage = "Position GPS invalide"
                    )
                }
            }
            is String -> {
                // Format attendu: "lat,lng" ou similaire
                if (value.contains(",")) {
                    // Any string containing a comma passes. The parts are not parsed as numbers.
                    QuestionValidationResult(isValid = true)
                } else {
                    QuestionValidationResult(
                        isValid = false,
                        errorMessage = "Position GPS non capturée"
                    )
                }
            }
            else -> QuestionValidationResult(
                isValid = false,
                errorMessage = "Position GPS requise"
            )
        }
    }

    /**
     * Valide un fichier
     */
    private fun validateFile(value: Any?, type: String): QuestionValidationResult {
        // Only checks that the string form is not blank. Whether the file exists is not checked,
        // and the type parameter only selects the error message.
        val path = value?.toString() ?: ""

        return if (path.isNotBlank()) {
            QuestionValidationResult(isValid = true)
        } else {
            QuestionValidationResult(
                isValid = false,
                errorMessage = when (type) {
                    "image" -> "Photo requise"
                    "audio" -> "Enregistrement audio requis"
                    else -> "Fichier requis"
                }
            )
        }
    }

    /**
     * Valide une signature
     */
    private fun validateSignature(value: Any?): QuestionValidationResult {
        // The signature is accepted when its string form is not blank. Its content is not
        // inspected.
        val signature = value?.toString() ?: ""

        return if (signature.isNotBlank()) {
            QuestionValidationResult(isValid = true)
        } else {
            QuestionValidationResult(
                isValid = false,
                errorMessage = "Signature requise"
            )
        }
    }
}
