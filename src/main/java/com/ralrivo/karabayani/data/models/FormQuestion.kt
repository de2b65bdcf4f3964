/*
 * Describes one form question as a plain data holder whose fields Gson fills from JSON, with each
 * @SerializedName binding a snake_case key to its camelCase property and the other properties
 * matched by their own names. Almost every field is nullable because each question type reads only
 * its own group of settings, such as table columns, audio limits or zone labels. Two computed
 * getters at the end turn the nullable required flag and position into plain values for callers.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * As a data class, equals and copy cover every constructor field, including the nested lists of
 * options, conditions and columns.
 */
data class FormQuestion(
    val id: String = "",
    val type: String = "",
    val label: String = "",
    val required: Boolean? = false,
    val position: Int? = 0,

    @SerializedName("created_from")
    val createdFrom: String? = null,

    // Common
    val placeholder: String? = null,
    val description: String? = null,

    // Contextual (question-specific)
    val choices: List<String>? = null,
    val options: List<QuestionOption>? = null,
    val conditions: List<QuestionCondition>? = null,
    val conditionLogic: String? = null,

    // Constraints
    val constraint: String? = null,
    @SerializedName("auto_collect")
    val autoCollect: Boolean? = null,
    val scoring: QuestionScoring? = null,
    val min: Double? = null,
    val max: Double? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val pattern: String? = null,
    @SerializedName("min_select")
    val minSelect: Int? = null,
    @SerializedName("max_select")
    val maxSelect: Int? = null,

    // Calculation
    val calculation: String? = null,
    val formula: String? = null,
    @SerializedName("result_type")
    val resultType: String? = "number",
    @SerializedName("decimal_places")
    val decimalPlaces: Int? = 2,
    val hidden: Boolean? = false,

    // Table
    val columns: List<TableColumn>? = null,
    val maxRows: Int? = null,

    // Audio
    val audioFormat: String? = null,
    val maxDuration: Int? = null,

    // Cascade/Zone
    val cascade: CascadeConfig? = null,

    // Image
    val imageQuality: Int? = null,

    // Files
    val maxFileSize: Int? = null,
    val maxFiles: Int? = null,
    val allowedExtensions: List<String>? = null,

    // Barcode
    val captureMode: String? = null,

    // Zone admin config
    @SerializedName("show_departement")
    val showDepartement: Boolean? = true,         // Show departement level
    @SerializedName("show_commune")
    val showCommune: Boolean? = true,             // Show commune level
    @SerializedName("label_region")
    val labelRegion: String? = "Région",          // Custom label for region
    @SerializedName("label_departement")
    val labelDepartement: String? = "Département", // Custom label for departement
    @SerializedName("label_commune")
    val labelCommune: String? = "Commune",          // Custom label for commune
    @SerializedName("store_format")
    val storeFormat: String? = "all"
) {
    // Only an explicit true makes the question required; a required value of null or false both
    // leave it optional.
    val isRequired: Boolean get() = required == true
    // A missing position counts as 0, so questions with positions null, 2 and 1 sort ascending as
    // null, 1, 2.
    val sortPosition: Int get() = position ?: 0
}
