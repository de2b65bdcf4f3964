/*
 * Aggregate agent counts and averages, carried alongside the agent list in the all-agents
 * response.
 */
package com.ralrivo.karabayani.data.models

data class AgentStatistics(
    val total_agents: Int,
    val active_agents: Int,
    val inactive_agents: Int,
    val avg_submissions: Double,
    val avg_sync_rate: Double
)
