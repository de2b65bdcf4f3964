/*
 * Field agent record whose 0/1 integer flags are exposed as booleans through small helpers.
 */
package com.ralrivo.karabayani.data.models

data class FieldAgent(
    val id: Int,
    val first_name: String,
    val last_name: String,
    val phone: String?,
    val email: String?,
    val city: String?,
    val code: String? = null,   // Code agent
    val is_synchronized: Int = 0,
    val is_active: Int = 1,
    val agent_status: String? = "active",
    val synchronized_at: String? = null,
    val device_info: String? = null,
    val campaign_name: String? = null,
    val campaign_id: Int? = null
) {
    val fullName: String
        get() = "$first_name $last_name"

    fun isSynchronized(): Boolean = is_synchronized == 1

    /**
     * Either flag is enough: an agent with is_active 0 still counts as active when agent_status is
     * "active", which is also the default.
     */
    fun isActive(): Boolean = is_active == 1 || agent_status == "active"
}
