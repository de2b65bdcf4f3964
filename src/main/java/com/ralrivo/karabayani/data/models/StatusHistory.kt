/*
 * Records one status change with its time and optional reason.
 */
package com.ralrivo.karabayani.data.models

data class StatusHistory(
    val old_status: String,
    val new_status: String,
    val reason: String?,
    val changed_at: String
)
