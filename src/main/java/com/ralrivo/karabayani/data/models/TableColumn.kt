/*
 * Holds one table column's id, label, type, optional choices and required flag.
 */
package com.ralrivo.karabayani.data.models

/**
 * Both choices and required are nullable, so readers must handle null.
 */
data class TableColumn(
    val id: String,
    val label: String,
    val type: String,
    val choices: List<String>? = null,
    val required: Boolean? = false
)
