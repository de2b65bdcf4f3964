package com.ralrivo.karabayani.data.local

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Représente une collecte de données (soumission de formulaire)
 *
 * Concepts clés pour les agents non-techniciens :
 * - Une collecte = une observation terrain sur un formulaire
 * - Les données sont structurées en JSON (questions/réponses)
 * - Le GPS est optionnel
 * - Les collectes peuvent être sauvegardées comme brouillons
 */
data class Submission(
    val id: Long,

    val formId: Int,             // ID du formulaire utilisé (ex: 1, 2, ...)

    val agentId: Int,            // ID de l'agent qui a fait cette collecte

    val agentName: String? = null,      // Nom de l'agent

    val jsonData: String?,       // Réponses du formulaire au format JSON
    // ⭐ Exemple de JSON :
    // {"question_1": "Oui", "question_2": "Zone ouest", "question_3": "25"}

    val latitude: Double?,       // Latitude GPS (optionnelle)

    val longitude: Double?,       // Longitude GPS (optionnelle)

    val collectedAt: String?,    // Date/heure de collecte "yyyy-MM-dd HH:mm:ss"

    val isSynced: Boolean,       // Statut : synchronisé ou non

    val isDraft: Boolean,        // Statut : brouillon ou finalisé

    val syncedAt: String?,       // Date de synchronisation (si synced = true)

    val isModified: Boolean = false,    // True si la soumission a été modifiée

    val modifiedBy: String? = null,     // Auteur de la modification

    val modifiedAt: String? = null,     // Date de la modification

    val serverId: Long? = null      // ID sur le serveur

) {
    /**
     * Vérifie si la collecte est en attente de synchronisation
     */
    fun isPending(): Boolean {
        // Drafts are never pending, whether or not they are synced. Only finalized, unsynced
        // collections wait for sync.
        return !isSynced && !isDraft
    }

    /**
     * Obtient le statut pour l'affichage utilisateur
     */
    fun getStatusText(): String {
        // The order matters. isDraft is checked before isSynced, so a collection that is both a
        // draft and synced still shows as "Brouillon".
        return when {
            isDraft -> "📝 Brouillon"
            isSynced -> "✅ Synchronisé"
            else -> "⏳ En attente"
        }
    }

    /**
     * Formate la date pour l'affichage utilisateur
     */
    fun getFormattedDate(): String {
        // A null collectedAt gives "Date inconnue". A value that doesn't parse is shown unchanged.
        // A valid one loses its seconds when reformatted.
        return collectedAt?.let {
            try {
                // New formatters are made on each call because a SimpleDateFormat must not be
                // shared between threads.
                val inputFormat = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()
                )
                val outputFormat = SimpleDateFormat(
                    "dd/MM/yyyy HH:mm",
                    Locale.getDefault()
                )

                val date = inputFormat.parse(it)
                date?.let { outputFormat.format(it) } ?: it
            } catch (e: Exception) {
                it
            }
        } ?: "Date inconnue"
    }
}
