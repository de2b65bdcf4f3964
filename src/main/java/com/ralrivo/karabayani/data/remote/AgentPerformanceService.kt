/*
 * Declares Retrofit suspend calls for agent performance: two POST reads and one PUT status update.
 * Each call sends its request object as the body and returns the converted response, suspending
 * the calling coroutine until the reply arrives.
 */
package com.ralrivo.karabayani.data.remote

import com.ralrivo.karabayani.data.models.AgentPerformanceResponse
import com.ralrivo.karabayani.data.models.AllAgentsPerformanceResponse
import com.ralrivo.karabayani.data.models.UpdateAgentStatusRequest
import com.ralrivo.karabayani.data.models.UpdateAgentStatusResponse

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT

interface AgentPerformanceService {

    /**
     * Paths start with a slash, so Retrofit resolves them from the base URL's host root.
     */
    @POST("/api/get_agent_performance")
    suspend fun getAgentPerformance(
        @Body request: AgentPerformanceRequest
    ): AgentPerformanceResponse

    @PUT("/api/update_agent_status")
    suspend fun updateAgentStatus(
        @Body request: UpdateAgentStatusRequest
    ): UpdateAgentStatusResponse

    /**
     * Only supervisor_id is required here; sort_by falls back to submissions.
     */
    @POST("/api/get_all_agents_performance")
    suspend fun getAllAgentsPerformance(
        @Body request: AllAgentsPerformanceRequest
    ): AllAgentsPerformanceResponse
}
