/*
 * Per-form collection counts with a derived sync status and a short summary label.
 */
package com.ralrivo.karabayani.data.local

/**
 * Statistiques de collecte par formulaire
 */
data class FormSubmissionStats(
    val formId: Int,
    val formTitle: String,
    val total: Int,
    val synced: Int,
    val pending: Int,
    val drafts: Int
) {
    val isAllSynced: Boolean
        get() = pending == 0

    /**
     * Integer division truncates, so 2 of 3 synced gives 66. A form with no collections counts as
     * 100.
     */
    val syncPercentage: Int
        get() = if (total > 0) (synced * 100 / total) else 100

    val summaryText: String
        get() = when {
            total == 0 -> "Aucune collecte"
            isAllSynced -> "\u2705 $synced/$total"
            else -> "\u26a0\ufe0f $pending en attente"
        }
}
