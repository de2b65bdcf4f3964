/*
 * Turns a UI label id into wording that depends on the role. labelMap pairs each id with a
 * supervisor text and an agent text, and getLabel picks one of them using the UserRole enum. An id
 * that has no entry comes back unchanged as its own text.
 */
package com.ralrivo.karabayani.utils

import com.ralrivo.karabayani.data.models.UserRole

/**
 * Centralisation de toutes les labels et textes UI
 */
object UILabelConfig {

    /**
     * Holds the two role variants of one label.
     */
    data class RoleLabel(
        val supervisorLabel: String,
        val agentLabel: String
    )

    /**
     * Keys are the ids passed to getLabel; adding a label means adding both role texts.
     */
    private val labelMap: Map<String, RoleLabel> = mapOf(
        // Statistiques
        "forms_count" to RoleLabel(
            "Formulaires disponibles",
            "Formulaires assignés"
        ),
        "collections_count" to RoleLabel(
            "Collectes totales",
            "Mes collectes"
        ),
        "pending_count" to RoleLabel(
            "En attente de sync",
            "Non synchronisées"
        ),
        "drafts_count" to RoleLabel(
            "Brouillons",
            "Mes brouillons"
        ),

        // Titres et headers
        "toolbar_title_forms" to RoleLabel(
            "Gestion des Formulaires",
            "Formulaires"
        ),
        "toolbar_title_submissions" to RoleLabel(
            "Collectes - Tous les agents",
            "Mes collectes"
        ),

        // Boutons et actions
        "btn_new_collection" to RoleLabel(
            "Consulter",
            "Nouvelle collecte"
        ),
        "btn_download_forms_text" to RoleLabel(
            "Télécharger pour modifier",
            "Télécharger"
        )
    )

    /**
     * Obtenir une label selon l'identifiant et le rôle
     */
    fun getLabel(labelId: String, userRole: UserRole): String {
        /**
         * A missing id is returned as-is, so "unknown_id" shows as "unknown_id".
         */
        val label = labelMap[labelId] ?: return labelId
        /**
         * With no else branch, this when must cover every UserRole value, so a new role added to
         * UserRole needs a branch here before it will compile.
         */
        return when (userRole) {
            UserRole.SUPERVISOR -> label.supervisorLabel
            UserRole.AGENT -> label.agentLabel
        }
    }
}
