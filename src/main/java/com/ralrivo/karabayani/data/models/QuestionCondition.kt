/*
 * Holds a field, operator and value, each nullable, as one condition.
 */
package com.ralrivo.karabayani.data.models

data class QuestionCondition(
    val field: String?,
    val operator: String?,
    val value: String?
)
