/*
 * Wraps one agent's metrics with performance and status history lists for period_days, plus a
 * success flag.
 */
package com.ralrivo.karabayani.data.models

data class AgentPerformanceResponse(
    val success: Boolean,
    val agent: AgentMetrics,
    val performance_history: List<PerformanceHistory>,
    val status_history: List<StatusHistory>,
    val period_days: Int
)
