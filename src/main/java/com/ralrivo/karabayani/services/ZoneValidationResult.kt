package com.ralrivo.karabayani.services

import com.ralrivo.karabayani.data.models.ValidationMode

/**
 * Résultat de la validation d'une position avant l'enregistrement d'une collecte.
 */
data class ZoneValidationResult(
    val isValid: Boolean,
    val isInZone: Boolean,
    val message: String?,
    val zoneName: String?,
    val distanceFromCenter: Float? = null,
    val validationMode: ValidationMode?
)
