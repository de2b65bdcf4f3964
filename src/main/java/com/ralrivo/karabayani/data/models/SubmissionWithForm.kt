/*
 * Pairs a stored submission's answers, location and sync or draft flags with its form's title and
 * description.
 */
package com.ralrivo.karabayani.data.models

/**
 * The last five parameters have defaults of null or false, so callers can leave out the agent
 * name, modification details and server id.
 */
data class SubmissionWithForm(
    val id: Long,
    val formId: Int,
    val agentId: Int,
    val jsonData: String,
    val latitude: Double?,
    val longitude: Double?,
    val collectedAt: String?,
    val isSynced: Boolean,
    val isDraft: Boolean,
    val syncedAt: String?,
    val formTitle: String,
    val formDescription: String?,
    val agentName: String? = null,
    val isModified: Boolean = false,
    val modifiedBy: String? = null,
    val modifiedAt: String? = null,
    val serverId: Long? = null
)
