package com.ralrivo.karabayani.data.remote

/**
 * Réponse de la liste des soumissions pour le suivi d'équipe
 */
data class TeamSubmissionsResponse(
    val success: Boolean,
    val message: String,
    val submissions: List<ServerSubmission>,
    val statistics: TeamStatistics,
    val syncTimestamp: String
)
