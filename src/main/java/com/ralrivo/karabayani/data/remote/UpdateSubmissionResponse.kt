package com.ralrivo.karabayani.data.remote

/**
 * Réponse de la modification d'une soumission
 */
data class UpdateSubmissionResponse(
    val success: Boolean,
    val serverId: Long,
    val message: String,
    val updatedAt: String?
)
