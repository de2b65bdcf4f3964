package com.ralrivo.karabayani.data.models

/**
 * Réponse de l'API contenant la liste des formulaires
 */
data class GetFormsResponse(
    val success: Boolean,
    val message: String,
    val forms: List<FormMetadataApi>
)
