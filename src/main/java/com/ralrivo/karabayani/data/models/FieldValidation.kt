package com.ralrivo.karabayani.data.models

/**
 * Only type is required; message and value default to null.
 */
data class FieldValidation(
    val type: ValidationType,              // ✅ NON nullable - each validation has a type
    val message: String? = null,           // ✅ Optional error message
    val value: String? = null              // ✅ Optional value for validation rules
)
