/*
 * Decides, per UI element id, whether a supervisor or an agent sees that element, using a fixed
 * table of per-role flags. isVisible checks one id and treats ids missing from the table as
 * visible to every role. The two list methods cover only ids in the table, so an unlisted id
 * appears in neither list.
 */
package com.ralrivo.karabayani.utils

import com.ralrivo.karabayani.data.models.UserRole

object UIVisibilityConfig {
    
    /**
     * Positional order matters: RoleVisibility(false, true) means hidden for the supervisor and
     * shown for the agent.
     */
    data class RoleVisibility(
        val supervisorVisible: Boolean,
        val agentVisible: Boolean
    )

    /**
     * mapOf keeps insertion order, so both list methods return ids in the order written here.
     */
    private val visibilityMap = mapOf(
        // Éléments masqués pour le superviseur
        "fab_new_collection" to RoleVisibility(false, true),
        "card_new_collection" to RoleVisibility(false, true),
        "section_forms_to_collect" to RoleVisibility(false, true),
        "rv_forms" to RoleVisibility(false, true),
        "btn_download_forms" to RoleVisibility(false, true),
        "card_no_forms" to RoleVisibility(false, true),

        // Éléments visibles pour le superviseur
        "card_stat_forms" to RoleVisibility(true, true),
        "card_stat_collections" to RoleVisibility(true, true),
        "card_stat_pending" to RoleVisibility(true, true),
        "card_agent_performance" to RoleVisibility(true, false),

        "btn_view_agent_performance" to RoleVisibility(true, false),
        "label_stat_forms" to RoleVisibility(true, true),
        "btn_download_forms_manager" to RoleVisibility(true, true),
        "btn_edit_form" to RoleVisibility(true, false),
        "btn_delete_form" to RoleVisibility(true, false),
        "cb_submission_select" to RoleVisibility(false, true),
        "tvAgentName" to RoleVisibility(true, false),

        // Éléments spécifiques Agent
        "btn_send_submissions" to RoleVisibility(false, true),
        "btn_sync_submission" to RoleVisibility(false, true)
    )

    fun isVisible(elementId: String, userRole: UserRole): Boolean {
        /**
         * A missing entry shows the element, e.g. "xyz" gives true for both roles.
         */
        val visibility = visibilityMap[elementId] ?: return true
        return when (userRole) {
            UserRole.SUPERVISOR -> visibility.supervisorVisible
            UserRole.AGENT -> visibility.agentVisible
        }
    }

    fun getVisibleElements(userRole: UserRole): List<String> {
        // Keeps entries whose flag for the role is true, so AGENT leaves out
        // card_agent_performance and tvAgentName.
        return visibilityMap.filter { 
            when (userRole) {
                UserRole.SUPERVISOR -> it.value.supervisorVisible
                UserRole.AGENT -> it.value.agentVisible
            }
        }.keys.toList()
    }

    /**
     * Returns the complement of getVisibleElements within the table for the same role.
     */
    fun getHiddenElements(userRole: UserRole): List<String> {
        return visibilityMap.filter { 
            when (userRole) {
                UserRole.SUPERVISOR -> !it.value.supervisorVisible
                UserRole.AGENT -> !it.value.agentVisible
            }
        }.keys.toList()
    }
}
