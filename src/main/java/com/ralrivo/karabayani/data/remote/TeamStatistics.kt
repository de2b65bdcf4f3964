package com.ralrivo.karabayani.data.remote

/**
 * Statistiques de l'équipe
 */
data class TeamStatistics(
    val totalSubmissions: Int,
    val totalAgents: Int,
    val totalForms: Int,
    val validatedCount: Int,
    val pendingCount: Int,
    val lastSync: String?
)
