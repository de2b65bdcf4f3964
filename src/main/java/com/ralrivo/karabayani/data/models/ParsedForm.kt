/*
 * Combines API metadata and a parsed form structure, with getters that forward to either part on
 * every access, plus two counts recomputed each time over the question list.
 */
package com.ralrivo.karabayani.data.models

// Simple, stable model combining the API metadata with the parsed form structure
data class ParsedForm(
    val apiMetadata: FormMetadataApi,
    val formStructure: KarabayaniFormStructure
) {
    // CONVENIENCE PROPERTIES
    val formId: Int get() = apiMetadata.id
    val formName: String get() = apiMetadata.formName
    val description: String? get() = apiMetadata.description
    /**
     * A null question list becomes empty, so both counts below yield zero.
     */
    val questions: List<FormQuestion> get() = formStructure.questions ?: emptyList()
    val settings: FormSettings? get() = formStructure.settings
    val formMetadata: FormMetadata? get() = formStructure.form

    // ADDITIONAL API PROPERTIES
    val priority: String? get() = apiMetadata.priority
    val quota: Int? get() = apiMetadata.quota
    val instructions: String? get() = apiMetadata.instructions

    // COMPUTED PROPERTIES
    val visibleQuestionsCount: Int
        get() = questions.count { it.type != "section" }

    /**
     * Null required flags count as not required, and sections are always excluded.
     */
    val requiredQuestionsCount: Int
        get() = questions.count { it.required == true && it.type != "section" }
}
