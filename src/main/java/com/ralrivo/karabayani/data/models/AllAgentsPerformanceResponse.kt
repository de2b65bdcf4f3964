/*
 * Pairs a success flag with per-agent summaries and their aggregate statistics.
 */
package com.ralrivo.karabayani.data.models

data class AllAgentsPerformanceResponse(
    val success: Boolean,
    val agents: List<AgentPerformanceSummary>,
    val statistics: AgentStatistics
)
