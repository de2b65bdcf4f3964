package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * Complete form field definition with all properties
 */
data class FormField(
    val id: String,
    val type: FieldType,
    val label: String,
    val placeholder: String? = null,
    val required: Boolean = false,
    val validation: FieldValidation? = null,
    val options: List<FieldOption>? = null,
    val defaultValue: String? = null,
    val hint: String? = null,
    val min: Double? = null,
    val max: Double? = null,
    val minLength: Int? = null,
    val maxLength: Int? = null,
    val pattern: String? = null,
    @SerializedName("depends_on")
    val dependsOn: FieldDependency? = null
)
