package com.ralrivo.karabayani.utils

/**
 * Configuration centralisée des actions disponibles selon le rôle
 */
object UIActionConfig {

    /**
     * Actions et leur visibilité par rôle
     */
    private val actionMap: Map<String, Map<String, Boolean>> = mapOf(
        "collect_data" to mapOf(
            "SUPERVISOR" to false,
            "AGENT" to true
        ),
        "fill_form" to mapOf(
            "SUPERVISOR" to false,
            "AGENT" to true
        ),

        // Gestion des formulaires
        "edit_form" to mapOf(
            "SUPERVISOR" to true,
            "AGENT" to false
        ),
        "delete_form" to mapOf(
            "SUPERVISOR" to true,
            "AGENT" to false
        ),
        "view_form_details" to mapOf(
            "SUPERVISOR" to true,
            "AGENT" to true
        ),
        "view_agent_performance" to mapOf(
            "SUPERVISOR" to true,
            "AGENT" to false
        ),
        "manage_statuses" to mapOf(
            "SUPERVISOR" to true,
            "AGENT" to false
        ),

        // Synchronisation
        "sync_data" to mapOf(
            "SUPERVISOR" to true,
            "AGENT" to true
        ),
        "download_form" to mapOf(
            "SUPERVISOR" to true,
            "AGENT" to true
        ),

        // Soumissions
        "select_submissions" to mapOf(
            "SUPERVISOR" to false,
            "AGENT" to true
        ),
        "new_collection" to mapOf(
            "SUPERVISOR" to false,
            "AGENT" to true
        )
    )

    /**
     * Vérifier si une action est autorisée pour un rôle
     */
    fun isActionAllowed(action: String, userRole: String?): Boolean {
        // Unknown actions, unknown roles and a null role are all denied. Role keys are matched
        // exactly, including case.
        return actionMap[action]?.get(userRole) ?: false
    }

    /**
     * Obtenir toutes les actions autorisées pour un rôle
     */
    fun getAllowedActions(userRole: String?): List<String> {
        // mapOf keeps declaration order, so the result lists actions in the order declared above.
        // A null or unknown role yields an empty list.
        return actionMap.filterValues { it[userRole] == true }.keys.toList()
    }
}
