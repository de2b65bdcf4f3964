package com.ralrivo.karabayani.data.models

/**
 * Modèle pour la mise à jour du statut d'un agent.
 */
data class UpdateAgentStatusRequest(
    val agent_id: Int,
    val supervisor_id: Int,
    val new_status: String,
    val reason: String? = null
)
