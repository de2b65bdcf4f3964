package com.ralrivo.karabayani.data.models

/**
 * Réponse complète de la synchronisation.
 * Contient les données organisationnelles et les formulaires.
 */
data class SyncResponse(
    val structure: Structure,
    val campaign: Campaign,
    val campaign_supervisor: CampaignSupervisor,

    val supervisor: Supervisor,
    val field_agents: List<FieldAgent>,
    val forms: List<Form>
){
    // Accesseurs en camelCase pour les champs aux noms JSON
    fun getFieldAgents(): List<FieldAgent> = field_agents
    /**
     * Returns the same object as campaign_supervisor, giving Kotlin callers a camelCase name
     * without renaming the JSON-mapped property.
     */
    fun getCampaignSupervisor(): CampaignSupervisor = campaign_supervisor
}
