/*
 * Holds one agent's performance figures, plus helpers for a display name and an active check.
 */
package com.ralrivo.karabayani.data.models

data class AgentPerformanceSummary(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val status: String,
    val total_submissions: Int,
    val sync_rate: Double,
    val last_activity_at: String?,
    val days_since_activity: Int,
    val submissions_30days: Int,
    val health_status: String
) {
    /**
     * Joins with one space, so an empty last_name leaves a trailing space.
     */
    fun getFullName(): String {
        return "$first_name $last_name"
    }

    /**
     * Only the exact lowercase "active" counts; any other value means inactive.
     */
    fun isActive(): Boolean {
        return status == "active"
    }
}
