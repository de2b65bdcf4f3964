package com.ralrivo.karabayani.services

/**
 * Changement de statut détecté par StatusCheckService sur le serveur.
 */
sealed class StatusChangeEvent {
    data class CampaignStatusChanged(
        val campaignId: Int,
        val campaignName: String,
        val oldStatus: String,
        val newStatus: String
    ) : StatusChangeEvent()

    /**
     * hasWriteAccess : l'agent est toujours actif et synchronisé avec cet appareil.
     */
    data class AgentStatusChanged(
        val agentId: Int,
        val agentName: String,
        val newStatus: String,
        val hasWriteAccess: Boolean
    ) : StatusChangeEvent()
}
