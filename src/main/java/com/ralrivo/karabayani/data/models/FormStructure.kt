/*
 * Holds form fields either flat or grouped by page; getAllFields uses the flat list when present,
 * else joins page fields.
 */
package com.ralrivo.karabayani.data.models

data class FormStructure(
    val version: String = "1.0",
    val title: String,
    val description: String? = null,
    val pages: List<FormPage>? = null,
    val fields: List<FormField>? = null
) {
    fun getAllFields(): List<FormField> {
        return fields ?: pages?.flatMap { it.fields } ?: emptyList()
    }
}
