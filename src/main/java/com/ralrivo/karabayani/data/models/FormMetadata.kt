/*
 * Form metadata with every property nullable; Gson maps the snake_case keys created_via and
 * intelligence_level onto camelCase fields, others by name.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

data class FormMetadata(
    val id: String?,
    val title: String?,
    val version: String?,
    @SerializedName("created_via") val createdVia: String?,
    val domain: String?,
    @SerializedName("intelligence_level") val intelligenceLevel: String?,
    val fontSize: Int?,
    val fontFamily: String?
)
