package com.ralrivo.karabayani.data.local

data class SyncedCampaign(
    val id: Int,
    val campaignId: Int,
    val campaignName: String,
    val campaignStatus: String,
    val groupCode: String,
    val interventionZone: String?,
    val campaignSupervisorId: Int,
    val supervisorId: Int,
    val supervisorName: String,
    val formsCount: Int,
    val agentsCount: Int,
    val syncedAt: String,
    val startDate: String?,
    val endDate: String?,
    val isActive: Boolean = true
) {
    // Fonction pour vérifier si le statut de la campagne est "active" ET si elle est marquée active
    fun isCurrentlyActive(): Boolean {
        // Case-insensitive match, so "Active" or "ACTIVE" also count; a campaign marked inactive
        // is never current, whatever its status.
        return campaignStatus.lowercase() == "active" && isActive
    }

    // Fonction utilitaire pour l'affichage
    fun getShortDisplayText(): String {
        return campaignName
    }

    // Fonction pour avoir une description complète
    fun getDetailedDisplayText(): String {
        // E.g. "Survey - G1 (3 formulaires)".
        return "$campaignName - $groupCode (${formsCount} formulaires)"
    }
}
