package com.ralrivo.karabayani.core

/**
 * Résultat d'une opération : en cours, réussie avec sa valeur, ou échouée avec son exception.
 */
sealed class AppResult<out T> {
    object Loading : AppResult<Nothing>()
    data class Success<T>(val data: T) : AppResult<T>()
    data class Error(val exception: Exception) : AppResult<Nothing>()

    companion object {
        fun <T> success(data: T): AppResult<T> = Success(data)
        fun error(e: Exception): AppResult<Nothing> = Error(e)
    }
}
