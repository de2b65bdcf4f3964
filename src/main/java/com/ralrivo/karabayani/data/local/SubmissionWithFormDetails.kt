/*
 * Carries a collection joined with its form's title, description and campaign group code, and
 * turns its timestamp and status flags into display text. It has no agent name, modification or
 * server-id fields.
 */
package com.ralrivo.karabayani.data.local

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Collecte enrichie avec les informations du formulaire
 */
data class SubmissionWithFormDetails(
    val id: Long,
    val formId: Int,
    val formTitle: String,
    val formDescription: String,
    val agentId: Int,
    val jsonData: String?,
    val latitude: Double?,
    val longitude: Double?,
    val collectedAt: String?,
    val isSynced: Boolean,
    val isDraft: Boolean,
    val syncedAt: String?,
    // Code de groupe de la campagne du formulaire
    val groupCode: String? = null
) {
    fun getFormattedDate(): String {
        // A null timestamp yields "Date inconnue"; a parse failure returns the raw string.
        // Otherwise the date is reordered to day/month/year and the seconds are dropped.
        return collectedAt?.let {
            try {
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())

                val date = inputFormat.parse(it)
                date?.let { outputFormat.format(it) } ?: it
            } catch (e: Exception) {
                it
            }
        } ?: "Date inconnue"
    }

    fun getStatusText(): String {
        // Draft is checked first, so a record flagged as both draft and synced still reads as a
        // draft.
        return when {
            isDraft -> "📝 Brouillon"
            isSynced -> "✅ Synchronisé"
            else -> "⏳ En attente"
        }
    }
}
