package com.ralrivo.karabayani.data.models

/**
 * Résultat d'une tentative de synchronisation.
 */
data class SyncResult(
    val totalCount: Int,           // Nombre total de soumissions
    val successCount: Int,         // Nombre de succès
    val failCount: Int,            // Nombre d'échecs
    val errors: List<String>       // Messages d'erreur éventuels
)
