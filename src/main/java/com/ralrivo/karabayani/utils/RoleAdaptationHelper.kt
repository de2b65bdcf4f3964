package com.ralrivo.karabayani.utils

import android.view.View
import com.ralrivo.karabayani.data.models.UserRole

/**
 * Helper pour adapter l'interface selon le rôle de l'utilisateur
 */
object RoleAdaptationHelper {

    /**
     * Adapte l'interface d'accueil pour un superviseur
     */
    fun adaptInterfaceForSupervisor(views: Map<String, View>) {
        // Masquer les éléments réservés aux agents
        views["fabNewCollection"]?.visibility = View.GONE
        // Keys missing from the map are skipped by ?., so callers may pass only the views they
        // have.
        views["cardNewCollection"]?.visibility = View.GONE
        views["sectionForms"]?.visibility = View.GONE
        views["rvForms"]?.visibility = View.GONE
        views["btnViewAllForms"]?.visibility = View.GONE
        // cardNoForms is hidden here but never set in adaptInterfaceForAgent. Switching from
        // supervisor to agent therefore leaves it GONE.
        views["cardNoForms"]?.visibility = View.GONE

        // Afficher les éléments de supervision
        views["cardAgentPerformance"]?.visibility = View.VISIBLE
        views["btnViewAgentPerformance"]?.visibility = View.VISIBLE

        // Adapter les labels pour superviseur
        views["tvFormsCount"]?.tag = "total"  // Total des formulaires
        // Tags are keys, not displayed text. Whatever reads these views sees total/all for
        // supervisors and assigned/mine for agents.
        views["tvCollectionsCount"]?.tag = "all"  // Toutes les collectes
    }

    /**
     * Adapte l'interface d'accueil pour un agent
     */
    fun adaptInterfaceForAgent(views: Map<String, View>) {
        // Afficher les éléments de collecte
        views["fabNewCollection"]?.visibility = View.VISIBLE
        views["cardNewCollection"]?.visibility = View.VISIBLE
        views["sectionForms"]?.visibility = View.VISIBLE
        views["rvForms"]?.visibility = View.VISIBLE
        views["btnViewAllForms"]?.visibility = View.VISIBLE

        // Masquer les éléments de supervision
        views["cardAgentPerformance"]?.visibility = View.GONE
        views["btnViewAgentPerformance"]?.visibility = View.GONE

        // Adapter les labels pour agent
        views["tvFormsCount"]?.tag = "assigned"  // Formulaires assignés
        views["tvCollectionsCount"]?.tag = "mine"  // Mes collectes uniquement
    }

    /**
     * Adapte la barre de navigation du bas selon le rôle
     */
    fun adaptBottomNavigation(bottomNav: View?, userRole: UserRole) {
        // Même navigation pour tous les rôles
    }

    /**
     * Retourne le titre approprié selon le rôle
     */
    fun getRoleLabel(userRole: UserRole): String {
        // when is used as an expression with no else. A new UserRole value will not compile until
        // it gets a branch here and in the next two methods.
        return when (userRole) {
            UserRole.SUPERVISOR -> "Superviseur"
            UserRole.AGENT -> "Agent de terrain"
        }
    }

    /**
     * Retourne la couleur du badge rôle
     */
    fun getRoleBadgeColor(userRole: UserRole): Int {
        return when (userRole) {
            // These literals exceed Int range, so they are Long. toInt() keeps the ARGB bits, and
            // the FF alpha byte makes the colour fully opaque.
            UserRole.SUPERVISOR -> 0xFF6200EE.toInt()  // Violet
            UserRole.AGENT -> 0xFF03DAC6.toInt()       // Turquoise
        }
    }

    /**
     * Retourne l'icône du badge rôle
     */
    fun getRoleIcon(userRole: UserRole): Int {
        return when (userRole) {
            UserRole.SUPERVISOR -> android.R.drawable.ic_dialog_info  // Icône info
            UserRole.AGENT -> android.R.drawable.ic_dialog_map        // Icône carte
        }
    }

    /**
     * Vérifie si l'utilisateur a la permission d'effectuer une action
     */
    fun canPerformAction(action: String, userRole: UserRole): Boolean {
        // Unknown actions are denied. Only sync_data, view_profile and modify_profile are granted
        // to every role.
        return when (action) {
            "view_agent_performance" -> userRole == UserRole.SUPERVISOR
            "collect_data" -> userRole == UserRole.AGENT
            "edit_form" -> userRole == UserRole.SUPERVISOR
            "delete_form" -> userRole == UserRole.SUPERVISOR
            "manage_statuses" -> userRole == UserRole.SUPERVISOR
            "sync_data" -> true  // Tous
            "view_profile" -> true  // Tous
            "modify_profile" -> true  // Tous
            "download_form" -> userRole == UserRole.SUPERVISOR
            else -> false
        }
    }

    /**
     * Adapte les statistiques selon le rôle
     */
    fun getStatsLabel(statType: String, userRole: UserRole): String {
        // Unknown keys are returned unchanged as the label. "agents" has a label only for
        // supervisors, and "drafts" only for agents.
        return when (userRole) {
            UserRole.SUPERVISOR -> when (statType) {
                "forms" -> "Formulaires disponibles"
                "collections" -> "Collectes totales"
                "pending" -> "En attente de sync"
                "agents" -> "Agents actifs"
                else -> statType
            }
            UserRole.AGENT -> when (statType) {
                "forms" -> "Formulaires assignés"
                "collections" -> "Mes collectes"
                "pending" -> "Non synchronisées"
                "drafts" -> "Brouillons"
                else -> statType
            }
        }
    }

    /**
     * Détermine si un élément doit être visible selon le rôle
     */
    fun shouldShowForRole(elementTag: String, userRole: UserRole): Boolean {
        // Unlike canPerformAction, unknown tags default to visible for every role.
        return when (elementTag) {
            // Éléments agent uniquement
            "fab_new_collection", "forms_to_collect", "my_submissions", "my_stats" -> {
                userRole == UserRole.AGENT
            }
            // Éléments superviseur uniquement
            "agent_performance", "agent_management", "supervisor_stats", "form_editor", "form_deleter" -> {
                userRole == UserRole.SUPERVISOR
            }
            // Éléments communs par défaut
            else -> true
        }
    }
}
