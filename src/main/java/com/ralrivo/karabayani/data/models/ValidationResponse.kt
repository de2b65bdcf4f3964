package com.ralrivo.karabayani.data.models

/**
 * ValidationResponse — Réponse de validation d'un superviseur de campagne
 *
 * Deux listes distinctes :
 * - availableAgents (available_agents) : agents disponibles
 * - synchronizedAgents (synchronized_agents) : agents déjà synchronisés
 * fieldAgents = union des deux
 */
data class ValidationResponse(
        val campaign_supervisor_id: Int,

        val group_code: String,

        val campaign: Campaign,
        val supervisor: Supervisor,
        val zone: String?,

        /** Agents disponibles */
        val available_agents: List<FieldAgent>,

        /** Agents déjà synchronisés */
        val synchronized_agents: List<FieldAgent>
) {
        /** Getters camelCase */
        val groupCode: String
                get() = group_code
        /**
         * These only alias the snake_case fields, which hold the data.
         */
        val availableAgents: List<FieldAgent>
                get() = available_agents
        val synchronizedAgents: List<FieldAgent>
                get() = synchronized_agents

        /**
         * Concatenation, not a union: available agents come first, then synchronized ones, and an
         * agent in both lists appears twice. A new list is built on every read.
         */
        val field_agents: List<FieldAgent>
                get() = available_agents + synchronized_agents
        val campaign_name: String
                get() = campaign.name
        val supervisor_name: String
                get() = supervisor.name
}
