/*
 * Holds the same counts as the stats class, in a different field order, and derives longer status
 * labels plus a breakdown that lists only the non-zero counts.
 */
package com.ralrivo.karabayani.data.local

/**
 * Statistiques de synchronisation des collectes
 */
data class SubmissionSyncStatus(
    val total: Int,
    val synced: Int,
    val pending: Int,
    val drafts: Int
) {
    val isAllSynced: Boolean
        get() = pending == 0

    val syncPercentage: Int
        get() = if (total > 0) (synced * 100) / total else 100

    val statusText: String
        get() = when {
            total == 0 -> "Aucune collecte"
            isAllSynced -> "✅ Tout est synchronisé ($synced/$total)"
            pending == 1 -> "⚠️ 1 collecte non synchronisée"
            else -> "⚠️ $pending collectes non synchronisées"
        }

    /**
     * The plural "s" is added only when a count is above one, so 3 synced, 0 pending and 1 draft
     * gives "3 synchronisées • 1 brouillon"; when all three are zero it falls back to "Aucune
     * collecte".
     */
    val detailedText: String
        get() {
            val parts = mutableListOf<String>()

            if (synced > 0) parts.add("$synced synchronisée${if (synced > 1) "s" else ""}")
            if (pending > 0) parts.add("$pending en attente")
            if (drafts > 0) parts.add("$drafts brouillon${if (drafts > 1) "s" else ""}")

            return if (parts.isEmpty()) "Aucune collecte" else parts.joinToString(" • ")
        }
}
