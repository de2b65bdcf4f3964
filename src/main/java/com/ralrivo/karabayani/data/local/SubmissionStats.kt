/*
 * Holds precomputed collection counts and derives from them a sync percentage and a short status
 * label for display.
 */
package com.ralrivo.karabayani.data.local

/**
 * Statistiques des collectes
 */
data class SubmissionStats(
    val pending: Int,
    val synced: Int,
    val drafts: Int,
    val total: Int
) {
    val isAllSynced: Boolean
        get() = pending == 0

    /**
     * Integer division truncates, so 2 synced out of 3 gives 66; a total of 0 reports 100.
     */
    val syncPercentage: Int
        get() = if (total > 0) (synced * 100) / total else 100

    val statusText: String
        get() = when {
            total == 0 -> "Aucune collecte"
            isAllSynced -> "✅ Tout synchronisé ($synced)"
            pending == 1 -> "⚠️ 1 en attente"
            else -> "⚠️ $pending en attente"
        }
}
