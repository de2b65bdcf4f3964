package com.ralrivo.karabayani.data.models

/**
 * État de l'interface utilisateur.
 */
sealed class UiState<out T> {
    /**
     * Because of out T, Idle, Loading and Error, typed Nothing, fit any UiState<T>.
     */
    object Idle : UiState<Nothing>()           // État initial
    object Loading : UiState<Nothing>()        // Chargement en cours
    data class Success<T>(val data: T) : UiState<T>()  // Succès avec données
    data class Error(val message: String) : UiState<Nothing>()  // Erreur
}
