package com.ralrivo.karabayani.data.models

/**
 * Réponse de la mise à jour du statut d'un agent.
 */
data class UpdateAgentStatusResponse(
    val success: Boolean,
    val message: String,
    val agent_id: Int,
    val new_status: String,
    val changed_at: String
)
