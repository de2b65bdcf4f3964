/*
 * Pairs a nullable stored value with a nullable display label.
 */
package com.ralrivo.karabayani.data.models

data class QuestionOption(
    val value: String?,
    val label: String?
)
