package com.ralrivo.karabayani.data.models

/**
 * Structure d'une page de formulaire
 */
data class FormPage(
    val id: String,
    val title: String,
    val description: String? = null,
    val fields: List<FormField>
)
