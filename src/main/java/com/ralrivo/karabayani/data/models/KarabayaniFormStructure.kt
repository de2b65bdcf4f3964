package com.ralrivo.karabayani.data.models

/**
 * Karabayani Form Structure Models
 */
data class KarabayaniFormStructure(
    val form: FormMetadata?,
    val settings: FormSettings?,
    val questions: List<FormQuestion>?,
    val logic: List<FormLogicRule>?
)
