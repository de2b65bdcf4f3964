/*
 * Holds one rule's source, condition, target and action as nullable strings.
 */
package com.ralrivo.karabayani.data.models

data class FormLogicRule(
    val sourceField: String?,
    val condition: String?,
    val targetField: String?,
    val action: String?
)
