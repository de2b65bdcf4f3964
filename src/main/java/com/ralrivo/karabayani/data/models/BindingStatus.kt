/*
 * Binding result whose reason and message default to empty strings when not passed.
 */
package com.ralrivo.karabayani.data.models

data class BindingStatus(
    val isBound: Boolean,
    val reason: String = "",
    val message: String = ""
)
