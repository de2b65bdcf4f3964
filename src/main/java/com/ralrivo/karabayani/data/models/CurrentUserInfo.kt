/*
 * Immutable bundle of the current user's role and identifiers; only agentId can be null.
 */
package com.ralrivo.karabayani.data.models

data class CurrentUserInfo(
    val userRole: UserRole,
    val agentId: Int?,
    val supervisorId: Int,
    val campaignSupervisorId: Int,
    val groupCode: String
)
