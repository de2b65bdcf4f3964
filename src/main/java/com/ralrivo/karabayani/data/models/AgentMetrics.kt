/*
 * Carries one agent's activity and sync figures and derives a display name and status flags from
 * them.
 */
package com.ralrivo.karabayani.data.models

data class AgentMetrics(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val status: String,
    val total_submissions: Int,
    val sync_rate: Double,
    val last_activity_at: String?,
    val inactivity_days: Int,
    val days_since_last_activity: Int,
    val recent_submissions: Int,
    val recent_synced: Int,
    val avg_sync_delay: Long?
) {
    val fullName: String
        get() = "$first_name $last_name"

    /**
     * Exact, case-sensitive match; any other status, such as "Active", leaves all three flags
     * false.
     */
    val isActive: Boolean
        get() = status == "active"

    val isInactive: Boolean
        get() = status == "inactive"

    val isSuspended: Boolean
        get() = status == "suspended"
}
