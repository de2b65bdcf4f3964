/*
 * Describes one level by name and label; parentField is optional and defaults to null.
 */
package com.ralrivo.karabayani.data.models

data class CascadeLevel(
    val name: String,
    val label: String,
    val parentField: String? = null
)
