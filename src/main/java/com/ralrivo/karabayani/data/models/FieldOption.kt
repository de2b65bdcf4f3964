/*
 * Selectable choice with a stored value, a display label, and a selected flag that defaults to
 * false.
 */
package com.ralrivo.karabayani.data.models

data class FieldOption(
    val value: String,
    val label: String,
    val selected: Boolean = false
)
