package com.ralrivo.karabayani.data.remote

// Server response data class
data class ServerSubmission(
    val serverId: Int,
    val formId: Int,
    val agentId: Int,
    val jsonData: String,
    val latitude: Double?,
    val longitude: Double?,
    val collectedAt: String?,
    val syncedAt: String?,
    val status: String,
    val formTitle: String,
    val formDescription: String?,
    val agentCode: String?,
    val agentFirstName: String?,
    val agentLastName: String?,
    val agentName: String,
    val agentPhone: String?,
    val agentEmail: String?
)
