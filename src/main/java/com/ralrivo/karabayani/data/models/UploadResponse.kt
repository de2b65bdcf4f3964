package com.ralrivo.karabayani.data.models

/**
 * Réponse de l'API après l'envoi d'une soumission.
 */
data class UploadResponse(
    val success: Boolean,
    val message: String,
    val serverSubmissionId: Int?,
    val localSubmissionId: Long
)
