/*
 * Request body for one agent's performance; period defaults to 30 when omitted.
 */
package com.ralrivo.karabayani.data.remote

data class AgentPerformanceRequest(
    val agent_id: Int,
    val supervisor_id: Int,
    val period: Int = 30
)
