/*
 * Carries an agent's status, its isSynchronized flag and a message.
 */
package com.ralrivo.karabayani.data.remote

data class AgentStatusResponse(
    val agentId: Int,
    val status: String,
    val isSynchronized: Boolean,
    val message: String
)
